// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Texts of the host and its extensions. Each lookup reads the extension's bundles first
 * (com/solrevex/extension/resources/i18n/GUICloudConnectivity and ErrorsCloudConnectivity), then the
 * host's (com/solrevex/resources/i18n/GUI and Errors). A missing key yields the key itself.
 */
public final class I18N {

	private static final ResourceBundle GUI = new Merged(
			"com.solrevex.extension.resources.i18n.GUICloudConnectivity", "com.solrevex.resources.i18n.GUI");
	private static final ResourceBundle ERRORS = new Merged(
			"com.solrevex.extension.resources.i18n.ErrorsCloudConnectivity", "com.solrevex.resources.i18n.Errors");

	private I18N() {
	}

	public static ResourceBundle getGUIBundle() {
		return GUI;
	}

	public static String getGUIMessage(String key, Object... args) {
		return getMessage(GUI, key, args);
	}

	public static String getGUILabel(String key, Object... args) {
		return getMessage(GUI, "gui.label." + key, args);
	}

	public static String getErrorMessage(String key, Object... args) {
		return getMessage(ERRORS, key, args);
	}

	public static String getMessage(ResourceBundle bundle, String key, Object... args) {
		String text;
		try {
			text = bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}

	/**
	 * Bundles read in order, the first that has a key wins.
	 */
	private static final class Merged extends ResourceBundle {

		private final List<ResourceBundle> bundles;

		Merged(String... names) {
			java.util.ArrayList<ResourceBundle> found = new java.util.ArrayList<>();
			for (String name : names) {
				try {
					found.add(ResourceBundle.getBundle(name));
				} catch (MissingResourceException e) {
					// a bundle that is not there has no texts
				}
			}
			bundles = Collections.unmodifiableList(found);
		}

		@Override
		protected Object handleGetObject(String key) {
			for (ResourceBundle bundle : bundles) {
				if (bundle.containsKey(key)) {
					return bundle.getObject(key);
				}
			}
			return null;
		}

		@Override
		public Enumeration<String> getKeys() {
			Set<String> keys = new LinkedHashSet<>();
			bundles.forEach(b -> keys.addAll(b.keySet()));
			return Collections.enumeration(keys);
		}
	}
}
