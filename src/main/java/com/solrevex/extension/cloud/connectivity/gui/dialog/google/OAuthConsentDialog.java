package com.solrevex.extension.cloud.connectivity.gui.dialog.google;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OAuthConsentDialog extends ButtonDialog implements ChangeListener {
	private final JButton acceptButton = makeAcceptButton();
	private final JCheckBox acceptCheckBox;

	/**
	 * This creates a new ButtonDialog. Both an accept and a decline button will be created.
	 *
	 * @param owner
	 *            the dialog owner; if the given window is not an explicit Dialog or Frame instance, the window's
	 *            first Dialog or Frame ancestor is determined and used instead as the new dialog's owner.
	 */
	public OAuthConsentDialog(final Window owner) {
		super(owner, "oauth_dialog.consent", Dialog.ModalityType.APPLICATION_MODAL);
		acceptButton.setEnabled(false);
		acceptCheckBox = new JCheckBox(I18N.getGUILabel("read_eula"));
		acceptCheckBox.setEnabled(true);
		layoutDefault(makeContentPanel(), acceptButton, makeDeclineButton());
		setResizable(false);

		// Ignores the close button of the dialog, so that the accept or decline buttons have to be pressed
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		acceptCheckBox.addChangeListener(this);
	}

	/**
	 * Creates the accept button
	 *
	 */
	private JButton makeAcceptButton() {
		final ResourceAction action = new ResourceAction("accept_oauth") {

			private static final long serialVersionUID = 3102244518838674477L;

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				setConfirmed(true);
				dispose();
			}
		};
		return new JButton(action);
	}

	/**
	 * Creates the content panel.
	 *
	 */
	private JComponent makeContentPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(acceptCheckBox, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Makes the decline button
	 *
	 */
	private JButton makeDeclineButton() {
		final ResourceAction action = new ResourceAction("decline_oauth") {

			private static final long serialVersionUID = 3102243514238694477L;

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				setConfirmed(false);
				dispose();
			}
		};
		return new JButton(action);
	}

	/**
	 * Changes internal state according to user clicks and changes.
	 *
	 * @param e the change event
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == acceptCheckBox) {
			acceptButton.setEnabled(acceptCheckBox.isSelected());
		}
	}
}
