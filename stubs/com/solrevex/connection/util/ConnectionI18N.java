// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.util;

import com.solrevex.tools.I18N;

/**
 * Readable names of connection types and parameters, from the GUI bundle.
 */
public final class ConnectionI18N {

	private ConnectionI18N() {
	}

	/**
	 * The name of a type ("gui.connection.type.&lt;type&gt;.label"), or the type itself.
	 */
	public static String getTypeName(String type) {
		return lookup("gui.connection.type." + type + ".label", type);
	}

	/**
	 * The name of a parameter ("gui.connection.parameter.&lt;type&gt;.&lt;group&gt;.&lt;key&gt;.label"), or the default.
	 */
	public static String getParameterName(String type, String group, String key, String defaultValue) {
		return lookup("gui.connection.parameter." + type + "." + group + "." + key + ".label", defaultValue);
	}

	private static String lookup(String key, String defaultValue) {
		String text = I18N.getGUIMessage(key);
		return key.equals(text) ? defaultValue : text;
	}
}
