// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.tools.dialogs;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A dialog described by the GUI bundle: its title is "gui.dialog.&lt;key&gt;.title" and, if the bundle has it, the
 * message "gui.dialog.&lt;key&gt;.message" is shown above its content. The content sits above a row of buttons;
 * the dialog remembers whether the user confirmed it.
 */
public class ButtonDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** the smallest default size, and how much each size step adds */
	private static final Dimension SMALLEST_SIZE = new Dimension(400, 300);
	private static final Dimension SIZE_STEP = new Dimension(40, 30);

	/** whether the user confirmed the dialog */
	protected boolean wasConfirmed;

	private final String key;

	/**
	 * @param owner
	 *            the owner window, or {@code null}
	 * @param key
	 *            the dialog's key
	 * @param modalityType
	 *            the modality
	 */
	public ButtonDialog(Window owner, String key, Dialog.ModalityType modalityType) {
		super(owner, text(key, "title", key), modalityType);
		this.key = key;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Makes a dialog owned by the application window.
	 *
	 * @param key
	 *            the dialog's key
	 * @param modal
	 *            whether the dialog blocks the application while shown
	 */
	public ButtonDialog(String key, boolean modal) {
		this(ApplicationFrame.getApplicationFrame(), key,
				modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
	}

	/**
	 * @return the text of "gui.dialog.&lt;key&gt;.&lt;suffix&gt;", or the default if the bundle has none
	 */
	private static String text(String key, String suffix, String defaultValue) {
		String fullKey = "gui.dialog." + key + "." + suffix;
		String text = I18N.getGUIMessage(fullKey);
		return fullKey.equals(text) ? defaultValue : text;
	}

	/**
	 * Lays the dialog out: the message, the main component, and the buttons (those that are {@code null} are left
	 * out) under it; then sizes the dialog to fit and centres it on its owner.
	 *
	 * @param mainComponent
	 *            the content
	 * @param buttons
	 *            the buttons
	 */
	protected void layoutDefault(JComponent mainComponent, AbstractButton... buttons) {
		Container contentPane = getContentPane();
		contentPane.removeAll();
		contentPane.setLayout(new BorderLayout());
		String message = text(key, "message", null);
		if (message != null) {
			JLabel messageLabel = new JLabel(message);
			messageLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
			contentPane.add(messageLabel, BorderLayout.NORTH);
		}
		contentPane.add(mainComponent, BorderLayout.CENTER);
		LinkedList<AbstractButton> buttonList = new LinkedList<>();
		for (AbstractButton button : buttons) {
			if (button != null) {
				buttonList.add(button);
			}
		}
		contentPane.add(makeButtonPanel(buttonList), BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * @param buttons
	 *            the buttons
	 * @return a panel with the buttons in a row on the right
	 */
	protected JPanel makeButtonPanel(Collection<? extends AbstractButton> buttons) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.forEach(panel::add);
		return panel;
	}

	/**
	 * @param i18nKey
	 *            the key of the button's action
	 * @return a button that confirms and closes the dialog
	 */
	protected JButton makeOkButton(String i18nKey) {
		return new JButton(new ResourceAction(i18nKey) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				ok();
			}
		});
	}

	/**
	 * @return a button that closes the dialog without confirming it
	 */
	protected JButton makeCancelButton() {
		return new JButton(new ResourceAction("cancel") {

			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				setConfirmed(false);
				dispose();
			}
		});
	}

	/**
	 * @return a button that closes the dialog
	 */
	protected JButton makeCloseButton() {
		return new JButton(new ResourceAction("close") {

			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}

	/**
	 * Confirms and closes the dialog.
	 */
	protected void ok() {
		setConfirmed(true);
		dispose();
	}

	/**
	 * @param confirmed
	 *            whether the user confirmed the dialog
	 */
	protected void setConfirmed(boolean confirmed) {
		this.wasConfirmed = confirmed;
	}

	/**
	 * @return whether the user confirmed the dialog
	 */
	public boolean wasConfirmed() {
		return wasConfirmed;
	}

	/**
	 * Gives the dialog one of the default sizes, but not less than it needs.
	 *
	 * @param size
	 *            the size step: 0 is 400 by 300 pixels, each step adds 40 by 30
	 */
	protected void setDefaultSize(int size) {
		Dimension preferred = getPreferredSize();
		setSize(Math.max(preferred.width, SMALLEST_SIZE.width + size * SIZE_STEP.width),
				Math.max(preferred.height, SMALLEST_SIZE.height + size * SIZE_STEP.height));
	}
}
