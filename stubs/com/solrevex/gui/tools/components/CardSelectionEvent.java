// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.tools.components;

import java.util.EventObject;

/**
 * Tells that a {@link ButtonBarCardPanel} now shows another card.
 */
public class CardSelectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient Card card;

	/**
	 * @param source
	 *            the panel
	 * @param card
	 *            the card now shown
	 */
	public CardSelectionEvent(ButtonBarCardPanel source, Card card) {
		super(source);
		this.card = card;
	}

}
