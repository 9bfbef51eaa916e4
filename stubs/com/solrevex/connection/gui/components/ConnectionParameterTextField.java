// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.gui.components;

import com.solrevex.connection.gui.model.ConnectionParameterModel;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field bound both ways to the value of a connection parameter. The text of an encrypted parameter is hidden
 * as in a password field.
 */
public class ConnectionParameterTextField extends JPasswordField {

	private static final long serialVersionUID = 1L;

	/** set while the text is being updated from the parameter, so that the update is not written back */
	private boolean updating;

	/**
	 * @param parameter
	 *            the parameter to edit
	 */
	public ConnectionParameterTextField(ConnectionParameterModel parameter) {
		super(parameter.getValue());
		if (!parameter.isEncrypted()) {
			setEchoChar((char) 0);
			putClientProperty("JPasswordField.cutCopyAllowed", Boolean.TRUE);
		}
		setEditable(parameter.isEditable());
		getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				changed();
			}

			private void changed() {
				if (!updating) {
					parameter.setValue(new String(getPassword()));
				}
			}
		});
		parameter.valueProperty().addListener((observable, oldValue, newValue) -> {
			Runnable update = () -> {
				String text = newValue == null ? "" : newValue;
				if (!text.equals(new String(getPassword()))) {
					updating = true;
					try {
						setText(text);
					} finally {
						updating = false;
					}
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				update.run();
			} else {
				SwingUtilities.invokeLater(update);
			}
		});
	}
}
