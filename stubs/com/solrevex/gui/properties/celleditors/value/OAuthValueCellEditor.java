// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.properties.celleditors.value;

import com.solrevex.gui.properties.DefaultRMCellEditor;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.parameter.OAuthMechanism;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.tools.LogService;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The editor of an OAuth token parameter: the token's text field (the panel's first component) and a button (its
 * second) that runs the parameter's {@link OAuthMechanism}. The button shows the authorization address, asks for the
 * code it leads to, and on success puts the token into the field and stops editing. Outside a table, each change of
 * the token stops editing.
 */
public class OAuthValueCellEditor extends DefaultRMCellEditor {

	private static final long serialVersionUID = 1L;

	private static final String TITLE = "OAuth";

	private final JPanel panel = new JPanel(new GridBagLayout());

	private boolean inTable;

	/**
	 * @param type
	 *            the parameter type, holding the OAuth mechanism
	 */
	public OAuthValueCellEditor(ParameterTypeOAuth type) {
		super(new JTextField(30));
		OAuthMechanism mechanism = type.getOAuthMechanism();
		JTextField tokenField = (JTextField) getComponent();
		// outside a table (in a connection window) a typed or pasted token is taken at once
		tokenField.addCaretListener(e -> {
			if (!inTable) {
				fireEditingStopped();
			}
		});
		JButton button = new JButton(new ResourceAction(true, "oauth.request_token") {

			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				requestToken(mechanism, tokenField);
			}
		});
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(tokenField, gbc);
		gbc.gridx = 1;
		gbc.weightx = 0;
		gbc.insets = new Insets(0, 5, 0, 0);
		panel.add(button, gbc);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		inTable = table != null;
		super.getTableCellEditorComponent(table, value, isSelected, row, column);
		return panel;
	}

	/**
	 * Runs the OAuth mechanism: start, let the user authorize and enter the code, end, take the token.
	 */
	private void requestToken(OAuthMechanism mechanism, JTextField tokenField) {
		Window owner = SwingUtilities.getWindowAncestor(panel);
		String address;
		try {
			address = mechanism.startOAuth();
		} catch (RuntimeException e) {
			SwingTools.showSimpleErrorMessage(owner, "oauth_start", e);
			return;
		}
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(address));
			} catch (Exception e) {
				LogService.getRoot().log(Level.INFO, "Cannot open the browser, the address is shown instead", e);
			}
		}
		JTextField addressField = new JTextField(address);
		addressField.setEditable(false);
		Object[] message = { "Open this address in a browser, allow the access and enter the code it shows:",
				addressField };
		String code = JOptionPane.showInputDialog(owner, message, TITLE, JOptionPane.QUESTION_MESSAGE);
		if (code == null) {
			return;
		}
		String error;
		try {
			error = mechanism.endOAuth(code.isBlank() ? null : code.trim());
		} catch (RuntimeException e) {
			SwingTools.showSimpleErrorMessage(owner, "oauth_end", e);
			return;
		}
		if (error != null) {
			JOptionPane.showMessageDialog(owner, error, TITLE, JOptionPane.ERROR_MESSAGE);
			return;
		}
		tokenField.setText(mechanism.getToken());
		stopCellEditing();
	}
}
