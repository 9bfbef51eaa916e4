/*
 * Builds the Swing editor for a Salesforce connection, replacing the default input controls with
 * its own. The controls are kept by parameter name and handed out through
 * getParameterInputComponent. The auth_method combo box converts between stored option values and
 * translated labels using two parallel static tables, and a listener on its value switches which
 * credential parameters are enabled. The client id control is a read-only field that mirrors the
 * parameter, next to a button that opens DeviceFlowDialog. When that flow completes, the button
 * writes the endpoint, client id and refresh token back into the model.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model.DeviceFlow;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.repository.RepositoryLocation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The GUI for Salesforce connections. Sets the auth_method combo box, and injects the required controls.
 */
public class SalesforceConnectionGUI extends DefaultConnectionGUI {

	/** The option values per parameter name */
	private static final Map<String, String[]> OPTIONS = new HashMap<>();

	/** The authentication method options i18n */
	private static final Map<String, String[]> I18N_OPTIONS = new HashMap<>();

	static {
		// Holds the stored values. Their labels in I18N_OPTIONS sit at the same index, which
		// toValue and toI18n depend on.
		OPTIONS.put("auth_method", new String[] { "username-password", "oauth2-device-flow" });
		for (Map.Entry<String, String[]> entry : OPTIONS.entrySet()) {
			String[] values = entry.getValue();
			String[] i18n = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				// Looks each label up under the key name.value in the basic group, for example
				// auth_method.oauth2-device-flow, and passes the raw value as the last argument.
				i18n[i] = ConnectionI18N.getParameterName("cloud_connectivity:cloud-salesforce",
						"basic", entry.getKey() + "." + value, value);
			}
			I18N_OPTIONS.put(entry.getKey(), i18n);
		}
	}

	/**
	 * Holds this editor's controls keyed by parameter name, filled once in the constructor.
	 */
	private final Map<String, JComponent> components = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            the parent
	 * @param connection
	 *            the connection
	 * @param location
	 *            the location
	 * @param editable
	 *            the editable flag
	 */
	protected SalesforceConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location,
			boolean editable) {
		super(parent, connection, location, editable);

		ConnectionModel model = getConnectionModel();
		ConnectionParameterModel authMethod = model
				.getParameter("basic", "auth_method");
		ConnectionParameterModel user = model
				.getParameter("basic", "username");
		ConnectionParameterModel secret = model
				.getParameter("basic", "password");
		ConnectionParameterModel clientId = model
				.getParameter("basic", "client_id");
		ConnectionParameterModel token = model
				.getParameter("basic", "security_token");
		ConnectionParameterModel url = model
				.getParameter("basic", "url");

		// Gives the client id its own composite control, which also receives the url and
		// security_token parameters so a completed device flow can write all three.
		components.put("auth_method", getComboBox(authMethod));
		components.put("username",
				visibilityWrapper(new ConnectionParameterTextField(user), user));
		components.put("password",
				visibilityWrapper(new ConnectionParameterTextField(secret), secret));
		components.put("client_id",
				visibilityWrapper(getClientIdControl(url, clientId, token), clientId));
		components.put("security_token",
				visibilityWrapper(new ConnectionParameterTextField(token), token));
		components.put("url",
				visibilityWrapper(new ConnectionParameterTextField(url), url));

		// Any value other than username-password, including null, takes the else branch. Only
		// user, password and client id are toggled; security_token and url keep their state.
		authMethod.valueProperty().addListener((observable, oldValue, newValue) -> {
			if ("username-password".equals(newValue)) {
				user.setEnabled(true);
				secret.setEnabled(true);
				clientId.setEnabled(false);
			} else {
				user.setEnabled(false);
				secret.setEnabled(false);
				clientId.setEnabled(true);
			}
		});
	}

	@Override
	protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		// A parameter name not put into the map yields null.
		return components.get(parameter.getName());
	}

	/**
	 * Creates the combo-box control.
	 *
	 * @param parameter
	 *            the model
	 * @return the combo-box control
	 */
	private JComponent getComboBox(final ConnectionParameterModel parameter) {
		String name = parameter.getName();
		String[] i18n = I18N_OPTIONS.get(name);
		JComboBox<String> comboBox = new JComboBox<>(i18n);
		comboBox.setEditable(false);
		comboBox.setEnabled(parameter.isEditable());
		// default to the first option
		comboBox.setSelectedItem(i18n[0]);
		// Maps a stored value to its label; toI18n turns an unknown value into the first label.
		if (parameter.getValue() != null) {
			comboBox.setSelectedItem(toI18n(name, parameter.getValue()));
		}
		// The listener is added after the initial selection, so setting that selection writes
		// nothing back. A selection change fires DESELECTED and SELECTED, and only SELECTED is
		// handled, giving one write per change.
		comboBox.addItemListener(event -> {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				parameter.setValue(toValue(name, event.getItem().toString()));
			}
		});
		return new InjectableComponentWrapper(comboBox, parameter);
	}

	private String toValue(String parameter, String i18n) {
		List<String> wrapper = Arrays.asList(I18N_OPTIONS.get(parameter));
		// An unknown label gives indexOf -1, which is clamped to 0, so it maps to
		// username-password. Duplicate labels resolve to the first match.
		int index = Math.max(0, wrapper.indexOf(i18n));
		return OPTIONS.get(parameter)[index];
	}

	private String toI18n(String parameter, String value) {
		List<String> wrapper = Arrays.asList(OPTIONS.get(parameter));
		// For example, oauth2-device-flow is at index 1 and gives the second label; null or an
		// unknown value gives index -1, clamped to the first label.
		int index = Math.max(0, wrapper.indexOf(value));
		return I18N_OPTIONS.get(parameter)[index];
	}

	/**
	 * Creates a client ID field with a button on the side to trigger the OAuth 2.0 Device Flow
	 *
	 * @param endpoint
	 *            the connection param to save the endpoint at the end of the flow
	 * @param clientId
	 *            the connection param to save the client id at the end of the flow
	 * @param token
	 *            the connection param to save the refresh token at the end of the flow
	 * @return the panel
	 */
	private JComponent getClientIdControl(final ConnectionParameterModel endpoint,
			final ConnectionParameterModel clientId, final ConnectionParameterModel token) {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(0, 0, 0, 5);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1d;

		JTextField textField = new JTextField();
		// Read-only display; the value changes only through the device flow button or the model.
		textField.setText(clientId.getValue());
		textField.setEditable(false);
		clientId.valueProperty().addListener((observable, oldValue, newValue) -> {
			// Skips updates that would not change the text, and posts the change with invokeLater
			// so the field is written on the event thread whatever thread changes the value.
			if (!textField.getText().equals(newValue)) {
				SwingUtilities.invokeLater(() -> textField.setText(newValue));
			}
		});
		panel.add(textField, constraints);

		constraints.gridx = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.weightx = 0;

		JButton button = new JButton(new ResourceAction(true, "salesforce.open_device_flow_dialog") {

			@Override
			public void actionPerformed(ActionEvent e) {
				super.actionPerformed(e);
				// A new model per click, so an abandoned earlier attempt leaves no state behind.
				DeviceFlow flow = new DeviceFlow();
				JDialog dialog = new DeviceFlowDialog(SalesforceConnectionGUI.this.getParentDialog(), flow);
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				// Blocks because the dialog is modal, until the flow hides it on completion or the
				// user closes it.
				dialog.setVisible(true);
				// Writes back only a completed flow; the refresh token goes into the
				// security_token parameter. In any other step the parameters stay unchanged.
				if (flow.getStep() == DeviceFlow.Step.COMPLETED) {
					endpoint.setValue(flow.getEndpoint());
					clientId.setValue(flow.getClientId());
					token.setValue(flow.getRefreshToken());
				}
			}
		});
		// The button follows the parameter's editable flag, so a read-only connection cannot start
		// a new flow.
		button.setEnabled(clientId.isEditable());

		panel.add(button, constraints);
		// Keeps the text field at least as large as the button's minimum when GridBagLayout falls
		// back to minimum sizes.
		textField.setMinimumSize(button.getMinimumSize());

		return new InjectableComponentWrapper(panel, clientId);
	}
}
