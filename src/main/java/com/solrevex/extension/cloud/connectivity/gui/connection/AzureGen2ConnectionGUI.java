/*
 * Adjusts the Azure Gen2 connection dialog so the credential fields follow the selected
 * authorization method. "Shared Key" enables the account key, and "Active Directory Service
 * Principal" enables the client ID, client key and tenant ID. getComponentForGroup makes sure
 * these parameters exist, fills in a missing method, sets the enabled and encrypted flags, binds
 * the enabled flags to the method when editable, and then delegates the layout. Labels,
 * information icons and inputs other than the method combobox are wrapped for visibility.
 * getInjectableParameters returns the subset of parameters that matches the current method.
 */
package com.solrevex.extension.cloud.connectivity.gui.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.extension.cloud.connectivity.operator.azure.gen2.AzureGen2ConnectionConfigurator;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Connection dialog UI for Azure Gen2.
 *
 */
public class AzureGen2ConnectionGUI extends DefaultConnectionGUI {

	public AzureGen2ConnectionGUI(final Window parent, final ConnectionInformation connection, final RepositoryLocation location, final boolean editable) {
		super(parent, connection, location, editable);
	}

	@Override
	public JComponent getComponentForGroup(final ConnectionParameterGroupModel groupModel, final ConnectionModel connectionModel) {
		// Each parameter is created if the group lacks it, so the code below can rely on a
		// non-null model.
		ConnectionParameterModel authMethod = getOrCreateParameter(groupModel, "authorization_method");
		ConnectionParameterModel accountKey = getOrCreateParameter(groupModel, "account_key");
		ConnectionParameterModel servicePrincipalClientId = getOrCreateParameter(groupModel, "client_id");
		ConnectionParameterModel servicePrincipalClientKey = getOrCreateParameter(groupModel, "client_key");
		ConnectionParameterModel servicePrincipalTenantId = getOrCreateParameter(groupModel, "tenant_id");

		// Only a null value is replaced with the default, so any stored method string is kept as
		// it is.
		if (authMethod.getValue() == null) {
			authMethod.setValue(AzureGen2ConnectionConfigurator.DEFAULT_AUTHORIZATION_METHOD);
		}

		// Matching uses exact strings. Any other method value disables all four credential fields.
		accountKey.setEnabled("Shared Key".equals(authMethod.getValue()));
		servicePrincipalClientId.setEnabled("Active Directory Service Principal".equals(authMethod.getValue()));
		servicePrincipalClientKey.setEnabled("Active Directory Service Principal".equals(authMethod.getValue()));
		servicePrincipalTenantId.setEnabled("Active Directory Service Principal".equals(authMethod.getValue()));
		// Both secret fields are forced to encrypted even when they already existed, which
		// getOrCreateParameter alone does only on creation.
		accountKey.setEncrypted(true);
		servicePrincipalClientKey.setEncrypted(true);

		// bind both sides as well, so you can change the parameters in one go if you switch
		if (getConnectionModel().isEditable()) {
			// When editable, the bindings re-run these comparisons on every change of the method,
			// so the fields switch as soon as the combobox changes.
			accountKey.enabledProperty().bind(authMethod.valueProperty().isEqualTo("Shared Key"));
			servicePrincipalClientId.enabledProperty().bind(authMethod.valueProperty().isEqualTo("Active Directory Service Principal"));
			servicePrincipalClientKey.enabledProperty().bind(authMethod.valueProperty().isEqualTo("Active Directory Service Principal"));
			servicePrincipalTenantId.enabledProperty().bind(authMethod.valueProperty().isEqualTo("Active Directory Service Principal"));
		}
		return super.getComponentForGroup(groupModel, connectionModel);
	}

	/**
	 * account_name is always first. A method of "Shared Key" gives [account_name, account_key].
	 * Any other value, including null, gives account_name followed by client_id, client_key and
	 * tenant_id.
	 */
	public List<ConnectionParameterModel> getInjectableParameters(final ConnectionParameterGroupModel group) {
		ArrayList<ConnectionParameterModel> injectableParameters = new ArrayList<>();
		injectableParameters.add(group.getParameter("account_name"));

		ConnectionParameterModel authMethod = group.getParameter("authorization_method");
		if ("Shared Key".equals(authMethod.getValue())) {
			injectableParameters.add(group.getParameter("account_key"));
		} else {
			injectableParameters.add(group.getParameter("client_id"));
			injectableParameters.add(group.getParameter("client_key"));
			injectableParameters.add(group.getParameter("tenant_id"));
		}

		return injectableParameters;
	}

	@Override
	protected JComponent wrapInformationIcon(final ConnectionModel connectionModel, final ConnectionParameterModel parameter, final JComponent component) {
		// The information icon is wrapped as well, so it hides together with its label and input.
		return visibilityWrapper(super.wrapInformationIcon(connectionModel, parameter, component), parameter);
	}

	@Override
	protected JComponent getParameterLabelComponent(final String type, final ConnectionParameterModel parameter) {
		return visibilityWrapper(super.getParameterLabelComponent(type, parameter), parameter);
	}

	@Override
	protected JComponent getParameterInputComponent(final String type, final ConnectionParameterModel parameter) {
		// The method combobox is returned unwrapped, so the selector stays visible. It lists
		// AUTHORIZATION_METHODS with DEFAULT_AUTHORIZATION_METHOD as its default.
		if (parameter.isEditable() && "authorization_method".equals(parameter.getName())) {
			return InjectableComponentWrapper.getInjectableCombobox(parameter, AzureGen2ConnectionConfigurator.AUTHORIZATION_METHODS, AzureGen2ConnectionConfigurator.DEFAULT_AUTHORIZATION_METHOD);
		}

		return visibilityWrapper(super.getParameterInputComponent(type, parameter), parameter);
	}

	private ConnectionParameterModel getOrCreateParameter(ConnectionParameterGroupModel group, String paramName) {
		ConnectionParameterModel parameter = group.getParameter(paramName);
		if (parameter != null) {
			return parameter;
		}
		// Only account_key and client_key are flagged as encrypted when created.
		boolean isEncrypted = "account_key".equals(paramName) || "client_key".equals(paramName);
		group.addOrSetParameter(paramName, "", isEncrypted, null, true);
		return group.getParameter(paramName);
	}
}
