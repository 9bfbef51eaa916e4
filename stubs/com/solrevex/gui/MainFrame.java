// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui;

/**
 * The host program's main window, handed to the extensions when their GUI part is initialized.
 */
public class MainFrame extends ApplicationFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Makes the main window; it becomes the application window.
	 */
	public MainFrame() {
		super("SolreVex");
	}
}
