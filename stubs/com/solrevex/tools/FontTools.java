// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools;

import java.awt.Font;

/**
 * Makes fonts.
 */
public final class FontTools {

	private FontTools() {
	}

	/**
	 * @param name
	 *            the font name, or a logical name such as {@link Font#DIALOG}
	 * @param style
	 *            the style, such as {@link Font#BOLD}
	 * @param size
	 *            the point size
	 * @return the font
	 */
	public static Font getFont(String name, int style, int size) {
		return new Font(name, style, size);
	}
}
