// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.tools.components;

import javax.swing.Icon;

/**
 * The description of a card of a {@link ButtonBarCardPanel}: how its button looks.
 */
public interface Card {

	/**
	 * @return the key that tells the card apart
	 */
	String getKey();

	/**
	 * @return the button's text
	 */
	String getTitle();

	/**
	 * @return the button's tool tip
	 */
	String getTip();

	/**
	 * @return the button's icon, or {@code null}
	 */
	Icon getIcon();

	/**
	 * @return a second line of text under the title, or {@code null}
	 */
	String getFooter();
}
