/*
 * Builds the Swing editor for a Google connection's parameter group: a project ID field, a
 * service-account checkbox, and either a private-key JSON input or an OAuth access token with
 * access scope selection. The group's parameters are fetched or created first, then their enabled
 * state is derived from the checkbox and the current access scopes, once immediately and, for
 * editable connections, through JavaFX bindings that keep it current. Each parameter becomes a
 * label and input row in a two-column grid. The token button can ask for consent and scopes before
 * running the wrapped OAuth action, and a chosen JSON file is read on a progress thread into the
 * private key parameter.
 */
package com.solrevex.extension.cloud.connectivity.gui.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterCheckBox;
import com.solrevex.connection.gui.components.ConnectionParameterLabel;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.extension.cloud.connectivity.gui.dialog.google.OAuthAccessScopesDialog;
import com.solrevex.extension.cloud.connectivity.gui.dialog.google.OAuthConsentDialog;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleOAuth;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceRegistry;
import com.solrevex.gui.properties.DefaultRMCellEditor;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;

/**
 * Connection GUI for the {@link ConnectionParameterModel} parameters managed in the {@link ConnectionModel}
 */
public class GoogleServiceGUI extends AbstractConnectionGUI {


	/**
	 * Used as the file chooser's key, the progress thread's key and the error message key when
	 * reading the service account JSON.
	 */
	private static final String GOOGLE_ACCOUNT_JSON_KEY = "google_account_json";

	/**
	 * Kept for the lifetime of this GUI, so once confirmed the consent dialog is not shown again;
	 * a declined dialog leaves it false and it reappears on the next click.
	 */
	private boolean consentGiven = false;


	public GoogleServiceGUI(Window parent, ConnectionInformation connection,
							RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}


	/**
	 * Returns project_id plus exactly one credential parameter, chosen by the service-account
	 * flag.
	 */
	@Override
	public List<ConnectionParameterModel> getInjectableParameters(final ConnectionParameterGroupModel group) {
		var injectableParameters = new ArrayList<ConnectionParameterModel>(2);
		injectableParameters.add(group.getParameter("project_id"));
		var useAccount = group.getParameter("use_service_account");
		// parseBoolean yields false for null or any text other than "true" (ignoring case), so an
		// unset flag selects access_token.
		if (Boolean.parseBoolean(useAccount.getValue())) {
			injectableParameters.add(group.getParameter("private_key_file_content"));
		} else {
			injectableParameters.add(group.getParameter("access_token"));
		}
		return injectableParameters;
	}

	@Override
	public JComponent getComponentForGroup(final ConnectionParameterGroupModel groupModel, final ConnectionModel connectionModel) {
		var panel = new JPanel(new GridBagLayout());
		var gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 0;
		gbc.insets = new Insets(15, 32, 0, 32);
		var components = new JPanel(new GridBagLayout());
		fillInParameters(components, connectionModel.getType(), groupModel);
		panel.add(components, gbc);
		// The empty label with weighty 1 takes all spare vertical space, keeping the parameter
		// grid pinned to the top of the panel.
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		panel.add(new JLabel(), gbc);
		return panel;
	}

	/**
	 * Ensures all five parameters exist, wires their enabled states, then lays them out as label
	 * and input rows in the given panel.
	 */
	private void fillInParameters(final JPanel components, final String type, final ConnectionParameterGroupModel group) {
		var projectID = getOrCreateParameter(group, "project_id");
		var useAccount = getOrCreateParameter(group, "use_service_account");
		// Defaulting to "false" makes a new connection start in access-token mode and gives the
		// bindings below a defined value to compare against.
		if (useAccount.getValue() == null) {
			useAccount.setValue(Boolean.FALSE.toString());
		}
		var privateKey = getOrCreateParameter(group, "private_key_file_content");
		var accessToken = getOrCreateParameter(group, "access_token");
		var accessScopes = getOrCreateParameter(group, "access_scopes");

		// unbound (for display) dependencies
		boolean usingAccount = Boolean.parseBoolean(useAccount.getValue());
		// Initial enabled states; for a read-only connection no bindings are created, so these
		// stay as set here.
		privateKey.setEnabled(usingAccount);
		accessToken.setEnabled(!usingAccount);
		accessScopes.setEnabled(usingAccount);
		boolean projectIDVisible = false;
		// Project ID is enabled if any registered service is both contained in the current scopes
		// and marked project-ID visible; scopes come from the token in token mode, otherwise from
		// access_scopes. The check is a substring test on the scope string.
		for (GoogleService service : GoogleServiceRegistry.getServices()) {
			if (!usingAccount) {
				if (accessScopesFromAccessTokenParameter(accessToken).contains(service.getAccessScopeInternalRepresentation()) && service.isProjectIDVisible()) {
					projectIDVisible = true;
					break;
				}
			} else {
				if (accessScopes.getValue().contains(service.getAccessScopeInternalRepresentation()) && service.isProjectIDVisible()) {
					projectIDVisible = true;
					break;
				}
			}
		}
		projectID.setEnabled(projectIDVisible);

		// bound dependencies
		if (getConnectionModel().isEditable()) {
			// The bindings replace the values set above; isEqualTo compares the exact strings
			// "true" and "false", unlike parseBoolean.
			privateKey.enabledProperty().bind(useAccount.valueProperty().isEqualTo(Boolean.TRUE.toString()));
			accessToken.enabledProperty().bind(useAccount.valueProperty().isEqualTo(Boolean.FALSE.toString()));
			accessScopes.enabledProperty().bind(useAccount.valueProperty().isEqualTo(Boolean.TRUE.toString()));
			// Recomputed whenever the token, the scopes or the private key's enabled state
			// changes; the latter follows the checkbox through the binding above, so it stands in
			// for the mode.
			projectID.enabledProperty().bind(
					new BooleanBinding() {
						{
							super.bind(accessToken.valueProperty());
							super.bind(accessScopes.valueProperty());
							super.bind(privateKey.enabledProperty());
						}
						@Override
						protected boolean computeValue() {
							boolean projectIDVisible = false;
							for (GoogleService service : GoogleServiceRegistry.getServices()) {
								// privateKey.isEnabled() mirrors the checkbox, so disabled means
								// token mode and scopes are read from the token.
								if (!privateKey.isEnabled()) {
									if (accessScopesFromAccessTokenParameter(accessToken).contains(service.getAccessScopeInternalRepresentation()) && service.isProjectIDVisible()) {
										projectIDVisible = true;
										break;
									}
								} else {
									if (accessScopes.getValue().contains(service.getAccessScopeInternalRepresentation()) && service.isProjectIDVisible()) {
										projectIDVisible = true;
										break;
									}
								}
							}
							return projectIDVisible;
						}
					}
			);
		}

		// Order of this array only affects label sizing; row order is fixed by the add calls
		// below.
		ConnectionParameterModel[] parameters = new ConnectionParameterModel[]{projectID, useAccount, privateKey, accessToken, accessScopes};
		Map<String, JComponent> labels = new HashMap<>(parameters.length);
		Dimension labelDimension = null;
		// Keeps a copy of the widest label's preferred size, which is applied to every label at
		// the end so the left column lines up.
		for (ConnectionParameterModel parameter : parameters) {
			var label = new ConnectionParameterLabel(parameter);
			labels.put(parameter.getName(), label);
			Dimension preferredSize = label.getPreferredSize();
			if (labelDimension == null || preferredSize.getWidth() > labelDimension.getWidth()) {
				labelDimension = new Dimension(preferredSize);
			}
		}

		var left = new GridBagConstraints();
		var right = new GridBagConstraints();
		right.weightx = 1;
		left.insets = new Insets(0, 0, 12, 16);
		right.fill = GridBagConstraints.HORIZONTAL;
		left.fill = GridBagConstraints.HORIZONTAL;
		right.insets = new Insets(0, 0, 12, 0);
		left.gridx = 0;
		right.gridx = 1;
		// add copies the constraints, so changing the left inset affects only later rows: project
		// ID at 4, checkbox at 0, credential rows at 24 so they appear nested under the checkbox.
		left.insets.left = 4;
		components.add(visibilityWrapper(labels.get("project_id"), projectID), left);
		components.add(getParameterInputComponent(type, projectID), right);
		left.gridwidth = 1;
		left.insets.left = 0;
		// The checkbox sits in the label column with its own text; its right cell is an empty
		// panel carrying only the information icon.
		components.add(getParameterInputComponent(type, useAccount), left);
		components.add(addInformationIcon(new JPanel(), type, useAccount, getParentDialog()), right);
		left.insets.left = 24;
		components.add(visibilityWrapper(labels.get("private_key_file_content"), privateKey), left);
		components.add(getParameterInputComponent(type, privateKey), right);
		components.add(visibilityWrapper(labels.get("access_token"), accessToken), left);
		components.add(getParameterInputComponent(type, accessToken), right);
		components.add(visibilityWrapper(labels.get("access_scopes"), accessScopes), left);
		components.add(getParameterInputComponent(type, accessScopes), right);

		// Copied into an effectively final variable so the lambda can use it.
		Dimension finalLabelDimension = labelDimension;
		labels.forEach((n, l) -> {
			l.setPreferredSize(finalLabelDimension);
			l.setMinimumSize(finalLabelDimension);
		});
	}

	/**
	 * Missing parameters are added with an empty value, with access_token and
	 * private_key_file_content flagged as encrypted, and then re-read from the group so the
	 * group's own model is returned.
	 */
	private ConnectionParameterModel getOrCreateParameter(final ConnectionParameterGroupModel group, final String paramName) {
		ConnectionParameterModel parameter = group.getParameter(paramName);
		if (parameter != null) {
			return parameter;
		} else {
			boolean isEncrypted = "access_token".equals(paramName) || "private_key_file_content".equals(paramName);
			group.addOrSetParameter(paramName, "", isEncrypted, null, true);
			return group.getParameter(paramName);
		}
	}

	/**
	 * A null token, or one the extraction rejects with IllegalArgumentException, falls back to the
	 * legacy default scope; the failure is logged only at finest level.
	 */
	private String accessScopesFromAccessTokenParameter(final ConnectionParameterModel parameter) {
		if (parameter.getValue() == null) {
			return GoogleServiceRegistry.defaultLegacyAccessScope();
		}
		try {
			return GoogleOAuth.extractAccessScopesFromUserToken(parameter.getValue());
		} catch (IllegalArgumentException e) {
			LogService.getRoot().finest(String.format("Error occured, returning default values. (%s).", e.getMessage()));
			return GoogleServiceRegistry.defaultLegacyAccessScope();
		}
	}

	/**
	 * Builds a button that opens the scope dialog. For the token viewer the scopes are read from
	 * the token, the dialog is read-only and nothing is written back; otherwise a confirmed dialog
	 * stores the selection in the parameter.
	 */
	private JComponent getAccessScopesInputComponent(final boolean forAccessToken, final String type,
													 final ConnectionParameterModel parameter, final String i18nKeyPostfix) {
		boolean readOnly = !parameter.isEditable() || forAccessToken;
		var accessScopePanel = new JPanel(new GridBagLayout());
		var selectAction = new ResourceAction(true, "access_scopes." + i18nKeyPostfix) {
			private static final long serialVersionUID = 1L;
			@Override
			public void loggedActionPerformed(ActionEvent e) {
				super.loggedActionPerformed(e);

				String accessScopes;
				if (forAccessToken) {
					accessScopes = accessScopesFromAccessTokenParameter(parameter);
				} else {
					accessScopes = parameter.getValue();
				}
				List<String> preselectedItems;
				try {
					// Unparsable scopes show an error and the dialog is not opened.
					preselectedItems = new ArrayList<>(GoogleServiceRegistry.formatInternalRepresentation(accessScopes));
				} catch (IllegalArgumentException exc) {
					SwingTools.showSimpleErrorMessage("load_access_scopes", exc);
					return;
				}

				OAuthAccessScopesDialog dialog = new OAuthAccessScopesDialog(getParent(), GoogleServiceRegistry.formatAvailableAccessScopes(), preselectedItems, readOnly, i18nKeyPostfix);
				dialog.setVisible(true);
				if (!forAccessToken && dialog.isOk()) {
					parameter.setValue(GoogleServiceRegistry.internalRepresentationOfFormatted(dialog.getSelectedItems().toArray(new String[0])));
				}
			}
		};
		var selectButton = new JButton(selectAction);
		var gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		accessScopePanel.add(selectButton, gbc);
		JComponent button = accessScopePanel;
		// A null type skips the information icon and visibility wrapper; the token row's viewer
		// passes null because its enclosing row is wrapped instead.
		if (type != null) {
			button = visibilityWrapper(addInformationIcon(button, type, parameter, getParentDialog()), parameter);
		}
		return button;
	}

	/**
	 * Handle injectable component and general component creation
	 *
	 * @param type
	 *            the type of the connection
	 * @param parameter
	 *            the parameter to handle
	 * @return the component for the given parameter
	 */
	private JComponent getParameterInputComponent(final String type, final ConnectionParameterModel parameter) {
		var paramName = parameter.getName();
		boolean isEditable = getConnectionModel().isEditable();
		// project_id always gets a plain text field; the private key does too when the connection
		// is read-only or the parameter is injected, so no file chooser is offered then.
		if ("project_id".equals(paramName) || (!isEditable && "private_key_file_content".equals(paramName)) ||
				(parameter.isInjected() && "private_key_file_content".equals(paramName))) {
			var textField = new ConnectionParameterTextField(parameter);
			return visibilityWrapper(addInformationIcon(textField, type, parameter, getParentDialog()), parameter);
		} else {
			switch (paramName) {
				case "use_service_account":
					var checkBox = new ConnectionParameterCheckBox(parameter);
					// The checkbox is disabled for read-only connections.
					checkBox.setEnabled(connectionModel.isEditable());
					return checkBox;
				case "private_key_file_content":
					var privateKeyPanel = new JPanel(new GridBagLayout());
					// A password-type editor masks the key content.
					JComponent textField = getParameterTypeEditorComponent(type, parameter, new ParameterTypePassword("", ""));
					var jsonAction = new ResourceAction(true, "choose_file") {
						@Override
						protected void loggedActionPerformed(ActionEvent e) {
							// The window ancestor is looked up at click time, since the panel is
							// not yet in a window while it is being built.
							readJsonFile(SwingUtilities.getWindowAncestor(privateKeyPanel), parameter, this);
						}
					};
					var openJson = new JButton(jsonAction);
					// Shown while readJsonFile keeps the action disabled during reading.
					openJson.setDisabledIcon(SwingTools.createIcon("16/loading.gif"));
					var gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.fill = GridBagConstraints.BOTH;
					gbc.weightx = 1;
					privateKeyPanel.add(textField, gbc);
					gbc.gridx++;
					gbc.weightx = 0;
					gbc.insets = new Insets(0, 5, 0, 0);
					privateKeyPanel.add(openJson, gbc);
					return visibilityWrapper(addInformationIcon(new InjectableComponentWrapper(privateKeyPanel, parameter), type, parameter, getParentDialog()), parameter);
				case "access_token":

					JComponent oauthInput;
					if (isEditable) {
						GoogleOAuth googleOAuth = new GoogleOAuth();
						oauthInput = getParameterTypeEditorComponent(type, parameter, new ParameterTypeOAuth("", "", googleOAuth));
						// Relies on the OAuth editor component holding the text field at index 0
						// and the button at index 1; the original action is kept so it can run
						// after scopes are chosen.
						JButton startOAuthButton = (JButton) oauthInput.getComponent(1);
						JTextField accessTokenField = (JTextField) oauthInput.getComponent(0);
						Action originalAction = startOAuthButton.getAction();
						startOAuthButton.setAction(new ResourceAction(true, "generate_auth_key") {
							@Override
							protected void loggedActionPerformed(final ActionEvent e) {
								super.loggedActionPerformed(e);
								List<String> preselectedItems = GoogleServiceRegistry.formatInternalRepresentation(
										accessScopesFromAccessTokenParameter(parameter));
								List<String> availableItems = GoogleServiceRegistry.formatAvailableAccessScopes();
								String selectItems;
								boolean confirmed = true;
								// With fewer than two scopes available there is nothing to choose,
								// so consent and scope dialogs are skipped and the preselected
								// scopes are used.
								if (availableItems.size() >= 2) {
									if (!consentGiven) {
										OAuthConsentDialog consentDialog = new OAuthConsentDialog(getParent());
										consentDialog.setVisible(true);
										consentGiven = consentDialog.wasConfirmed();
									}
									if (!consentGiven) {
										return;
									}
									OAuthAccessScopesDialog dialog = new OAuthAccessScopesDialog(getParent(), availableItems, preselectedItems);
									dialog.setVisible(true);
									selectItems = GoogleServiceRegistry.internalRepresentationOfFormatted(dialog.getSelectedItems().toArray(new String[0]));
									// Cancelling the scope dialog leaves confirmed false, so no
									// OAuth run happens and the parameter keeps its value.
									confirmed = dialog.isOk();
								} else {
									// no choice between access scopes, so take the preselected ones
									selectItems = GoogleServiceRegistry.internalRepresentationOfFormatted(preselectedItems.toArray(new String[0]));
								}
								if (confirmed) {
									// Scopes go onto the same GoogleOAuth instance the OAuth
									// parameter type was built with, before the original action
									// runs; afterwards the field's text is copied into the
									// parameter.
									googleOAuth.setRequestedScopes(selectItems);
									originalAction.actionPerformed(e);
									parameter.setValue(accessTokenField.getText());
								}
							}
						});
					} else {
						// Read-only connections show a masked placeholder instead of the token;
						// the zero preferred size lets the grid size it by weight alone.
						var encrypted = "********";
						oauthInput = new JLabel(encrypted);
						oauthInput.setPreferredSize(new Dimension(0, 0));
					}
					// Read-only viewer of the scopes contained in the token.
					var accessScopeViewer = getAccessScopesInputComponent(true, null, parameter, "view_nolabel");
					var accessTokenPanel = new JPanel(new GridBagLayout());
					var gbc3 = new GridBagConstraints();
					gbc3.gridx = 0;
					// Extra width is split 97 to 3 between token input and scope viewer.
					gbc3.weightx = 0.97;
					gbc3.fill = GridBagConstraints.BOTH;
					accessTokenPanel.add(oauthInput, gbc3);
					gbc3.gridx = 1;
					gbc3.weightx = 0.03;
					accessTokenPanel.add(accessScopeViewer, gbc3);
					return visibilityWrapper(addInformationIcon(new InjectableComponentWrapper(accessTokenPanel, parameter), type, parameter, getParentDialog()), parameter);
				case "access_scopes":
					if (isEditable) {
						// Only the i18n key differs; read-only behavior comes from
						// parameter.isEditable inside the called method.
						return getAccessScopesInputComponent(false, type, parameter, "edit");
					} else {
						return getAccessScopesInputComponent(false, type, parameter, "view");
					}
				default:
					// Any other parameter name gets an empty placeholder.
					return new JPanel();
			}
		}
	}

	/**
	 * Creates the editor component for the given parameter type and keeps it in sync with the parameter value.
	 * Falls back to a plain text field if no suitable cell editor is available.
	 *
	 * @param type
	 * 		the type of the connection
	 * @param parameter
	 * 		the parameter to edit
	 * @param parameterType
	 * 		the parameter type of the parameter
	 * @return the edit component
	 */
	static JComponent getParameterTypeEditorComponent(final String type, ConnectionParameterModel parameter, final ParameterType parameterType) {
		// Editors that are not DefaultRMCellEditor fall back to a plain text field bound to the
		// parameter.
		PropertyValueCellEditor editor = PropertyPanel.instantiateValueCellEditor(parameterType, null);
		if (!(editor instanceof DefaultRMCellEditor)) {
			return new ConnectionParameterTextField(parameter);
		} else {
			var cellEditor = (DefaultRMCellEditor) editor;

			// remember changes
			cellEditor.addCellEditorListener(new CellEditorListener() {

				@Override
				public void editingStopped(ChangeEvent e) {
					// Committed edits are written to the parameter; cancelled edits leave it
					// unchanged.
					if (parameter != null) {
						parameter.setValue((String) editor.getCellEditorValue());
					}

				}

				@Override
				public void editingCanceled(ChangeEvent e) {
					// do nothing
				}
			});
			String parameterValue = parameter != null ? parameter.getValue() : null;
			// The cell editor component is created with no table, at row and column 0, holding the
			// current value.
			var editorComponent = (JComponent) editor.getTableCellEditorComponent(null, parameterValue, false, 0, 0);
			if (parameter != null) {
				// update text
				parameter.valueProperty().addListener((observable, oldValue, newValue) -> {
					if (Objects.equals(oldValue, newValue)) {
						return;
					}
					// Assumes the editor's component is a text component.
					JTextComponent textComponent = (JTextComponent) cellEditor.getComponent();
					// if new value equals current text (e.g. it was just read from this component),
					// do nothing
					if (Objects.equals(textComponent.getText(), newValue)) {
						return;
					}
					textComponent.setText(newValue);
				});
			}
			return editorComponent;
		}
	}

	private static void readJsonFile(final Window parent, final ConnectionParameterModel parameter, final ResourceAction action) {
		// The chooser filters for json files; a null result means the user cancelled.
		final File selectedFile = SwingTools.chooseFile(parent, GOOGLE_ACCOUNT_JSON_KEY, null, true, false, "json", "Json", true);
		if (selectedFile == null) {
			return;
		}
		// Disabling the action prevents a second read while one runs; finally re-enables it on the
		// event thread whether reading succeeded or failed.
		action.setEnabled(false);
		ProgressThread readingThread = new ProgressThread(GOOGLE_ACCOUNT_JSON_KEY) {

			@Override
			public void run() {
				try (BufferedReader reader = Files.newBufferedReader(selectedFile.toPath())) {
					// Lines are joined with "\n", so line endings become "\n" and a trailing
					// newline is dropped. UncheckedIOException is caught because the lines stream
					// reports read errors that way during iteration.
					parameter.setValue(reader.lines().collect(Collectors.joining("\n")));
				} catch (IOException | UncheckedIOException e) {
					SwingTools.showSimpleErrorMessage(parent, GOOGLE_ACCOUNT_JSON_KEY, e, selectedFile);
				} finally {
					SwingTools.invokeLater(() -> action.setEnabled(true));
				}
			}
		};
		// Indeterminate because no read progress is tracked.
		readingThread.setIndeterminate(true);
		readingThread.start();
	}
}
