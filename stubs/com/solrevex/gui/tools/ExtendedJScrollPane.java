// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.tools;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scroll pane that scrolls by a useful step with the mouse wheel and the arrows.
 */
public class ExtendedJScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private static final int SCROLL_STEP = 16;

	/**
	 * @param view
	 *            the component to scroll
	 */
	public ExtendedJScrollPane(Component view) {
		super(view);
		getVerticalScrollBar().setUnitIncrement(SCROLL_STEP);
		getHorizontalScrollBar().setUnitIncrement(SCROLL_STEP);
	}
}
