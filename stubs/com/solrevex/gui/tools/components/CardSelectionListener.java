// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.tools.components;

import java.util.EventListener;

/**
 * Is told when a {@link ButtonBarCardPanel} shows another card.
 */
public interface CardSelectionListener extends EventListener {

	/**
	 * @param e
	 *            the event
	 */
	void cardSelected(CardSelectionEvent e);
}
