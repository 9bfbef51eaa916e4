// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui;

import javax.swing.JFrame;

/**
 * The host program's application window. The last one made is the one {@link #getApplicationFrame()} returns.
 */
public class ApplicationFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private static volatile ApplicationFrame applicationFrame;

	/**
	 * Makes the window and makes it the application window.
	 *
	 * @param title
	 *            the window title
	 */
	public ApplicationFrame(String title) {
		super(title);
		applicationFrame = this;
	}

	/**
	 * @return the application window, or {@code null} if none has been made (as when no window is open)
	 */
	public static ApplicationFrame getApplicationFrame() {
		return applicationFrame;
	}
}
