// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.tools.components;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Shows one of several cards, chosen with a bar of buttons above them. The listeners are told each time another card
 * is shown, whether the user or {@link #setSelectedCard(int)} chose it.
 */
public class ButtonBarCardPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final CardLayout cardLayout = new CardLayout();
	private final JPanel cardPanel = new JPanel(cardLayout);
	private final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private final List<Card> cards = new ArrayList<>();
	private final List<JToggleButton> buttons = new ArrayList<>();
	private final List<CardSelectionListener> listeners = new CopyOnWriteArrayList<>();
	private int selectedIndex = -1;

	/**
	 * Makes a panel without cards.
	 */
	public ButtonBarCardPanel() {
		super(new BorderLayout());
		add(buttonBar, BorderLayout.NORTH);
		add(cardPanel, BorderLayout.CENTER);
	}

	/**
	 * Adds a card with its button. The first card added is shown first.
	 *
	 * @param card
	 *            the card's description
	 * @param component
	 *            the card's content
	 */
	public void addCard(Card card, JComponent component) {
		int index = cards.size();
		cards.add(card);
		cardPanel.add(component, card.getKey());
		String footer = card.getFooter();
		String text = footer == null ? card.getTitle() : "<html>" + card.getTitle() + "<br>" + footer + "</html>";
		JToggleButton button = new JToggleButton(text, card.getIcon());
		button.setToolTipText(card.getTip());
		button.addActionListener(e -> setSelectedCard(index));
		buttonGroup.add(button);
		buttons.add(button);
		buttonBar.add(button);
		if (selectedIndex < 0) {
			selectedIndex = index;
			button.setSelected(true);
		}
	}

	/**
	 * Shows a card and tells the listeners if it was not shown already.
	 *
	 * @param index
	 *            the card's index, in the order the cards were added
	 */
	public void setSelectedCard(int index) {
		buttons.get(index).setSelected(true);
		if (index == selectedIndex) {
			return;
		}
		selectedIndex = index;
		Card card = cards.get(index);
		cardLayout.show(cardPanel, card.getKey());
		CardSelectionEvent event = new CardSelectionEvent(this, card);
		for (CardSelectionListener listener : listeners) {
			listener.cardSelected(event);
		}
	}

	/**
	 * @param listener
	 *            the listener to tell when another card is shown
	 */
	public void addCardSelectionListener(CardSelectionListener listener) {
		listeners.add(listener);
	}

	/**
	 * @param listener
	 *            the listener to tell no more
	 */
	public void removeCardSelectionListener(CardSelectionListener listener) {
		listeners.remove(listener);
	}
}
