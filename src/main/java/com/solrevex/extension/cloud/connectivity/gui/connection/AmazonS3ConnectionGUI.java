/*
 * Adjusts the S3 connection dialog so the credential fields follow the
 * "default_provider_credential_chain" checkbox and the region and endpoint URL fields follow the
 * "use_custom_endpoint" checkbox. getComponentForGroup makes sure these parameters exist, sets
 * their enabled state from the current values, binds that state to the checkboxes when the model
 * is editable, and then lets the superclass build the group. Input components are recorded as
 * VisibilityWrapperCreators when getParameterInputComponent makes them. After the group is built,
 * each recorded component's parent is wrapped, because a component has a parent only once it has
 * been placed. Both checkboxes get plain check boxes, and an editable region gets a combobox of
 * region names.
 */
package com.solrevex.extension.cloud.connectivity.gui.connection;

import com.amazonaws.regions.Regions;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterCheckBox;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3ConnectionConfigurator;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * Connection dialog UI for AWS S3.
 *
 */
public class AmazonS3ConnectionGUI extends DefaultConnectionGUI {

	/**
	 * Wraps the parent of a component in a visibility wrapper once the component has been placed.
	 */
	private static class VisibilityWrapperCreator {

		/**
		 * The component whose parent gets wrapped, and the parameter whose state drives that
		 * wrapper.
		 */
		private JComponent component;
		private ConnectionParameterModel parameter;

		VisibilityWrapperCreator(JComponent component, ConnectionParameterModel parameter) {
			this.component = component;
			this.parameter = parameter;
		}

		/**
		 * Does nothing when the component has no parent yet or its parent is not a JComponent.
		 */
		void run() {
			if (component.getParent() instanceof JComponent) {
				AbstractConnectionGUI.visibilityWrapper((JComponent) component.getParent(), parameter);
			}
		}
	}

	/**
	 * Filled by getParameterInputComponent. Every entry is run after each group layout in
	 * getComponentForGroup.
	 */
	private Set<VisibilityWrapperCreator> visibilityWrapperCreators = new HashSet<>();

	public AmazonS3ConnectionGUI(final Window parent, final ConnectionInformation connection, final RepositoryLocation location, final boolean editable) {
		super(parent, connection, location, editable);
	}

	@Override
	public JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
		// Looks up or creates each parameter, so the enable logic below always has a model to work
		// on, even for connections saved without these keys.
		ConnectionParameterModel useDefaultCredential = getOrCreateParameter(groupModel, "default_provider_credential_chain");
		ConnectionParameterModel accessKeyID = getOrCreateParameter(groupModel, "access_key_id");
		ConnectionParameterModel secretKey = getOrCreateParameter(groupModel, "secret_key");
		ConnectionParameterModel sessionToken =  getOrCreateParameter(groupModel, "session_token");
		// parseBoolean is true only for "true" in any letter case. A null or empty value, such as
		// that of a freshly created parameter, counts as false and leaves the credential fields
		// enabled.
		boolean usingDefaultCredential = Boolean.parseBoolean(useDefaultCredential.getValue());
		accessKeyID.setEnabled(!usingDefaultCredential);
		secretKey.setEnabled(!usingDefaultCredential);
		sessionToken.setEnabled(!usingDefaultCredential);

		ConnectionParameterModel useCustomEndpoint = getOrCreateParameter(groupModel, "use_custom_endpoint");
		ConnectionParameterModel region = getOrCreateParameter(groupModel, "region");
		ConnectionParameterModel endpointUrl = getOrCreateParameter(groupModel, "endpoint_url");
		// Likewise, "" or "false" enables the region and disables the endpoint URL, and "true"
		// does the reverse.
		boolean usingCustomEndpoint = Boolean.parseBoolean(useCustomEndpoint.getValue());
		region.setEnabled(!usingCustomEndpoint);
		endpointUrl.setEnabled(usingCustomEndpoint);

		// bind both sides as well, so you can change the parameters in one go if you switch
		if (getConnectionModel().isEditable()) {
			// When editable, each enabled state is bound to an exact string comparison with
			// "false" or "true", so toggling a checkbox switches the dependent fields at once.
			// Read-only dialogs keep the static state set above.
			accessKeyID.enabledProperty().bind(useDefaultCredential.valueProperty().isEqualTo(Boolean.FALSE.toString()));
			secretKey.enabledProperty().bind(useDefaultCredential.valueProperty().isEqualTo(Boolean.FALSE.toString()));
			sessionToken.enabledProperty().bind(useDefaultCredential.valueProperty().isEqualTo(Boolean.FALSE.toString()));
			region.enabledProperty().bind(useCustomEndpoint.valueProperty().isEqualTo(Boolean.FALSE.toString()));
			endpointUrl.enabledProperty().bind(useCustomEndpoint.valueProperty().isEqualTo(Boolean.TRUE.toString()));
		}

		// The superclass builds the layout first, so the recorded components already have parents
		// when the creators run.
		JComponent result = super.getComponentForGroup(groupModel, connectionModel);
		visibilityWrapperCreators.forEach(VisibilityWrapperCreator::run);
		return result;
	}

	@Override
	protected JComponent getParameterLabelComponent(final String type, final ConnectionParameterModel parameter) {
		String name = parameter.getName();
		JComponent component = super.getParameterLabelComponent(type, parameter);
		// Region and endpoint URL labels get a 24-pixel left border, which indents them under the
		// custom endpoint checkbox.
		if ("region".equals(name) || "endpoint_url".equals(name)) {
			component.setBorder(new EmptyBorder(0, 24, 0, 0));
		}

		// Every label is wrapped, so it shows or hides together with its parameter.
		return visibilityWrapper(component, parameter);
	}

	@Override
	protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		String name = parameter.getName();
		// The two checkbox inputs are returned without recording a creator, so they stay visible.
		// They can be toggled only in an editable dialog.
		if ("use_custom_endpoint".equals(name) || "default_provider_credential_chain".equals(name)) {
			ConnectionParameterCheckBox checkBox = new ConnectionParameterCheckBox(parameter);
			checkBox.setEnabled(getConnectionModel().isEditable());
			return checkBox;
		} else if ("region".equals(name) && parameter.isEditable()) {
			String[] regionStrings = AmazonS3ConnectionConfigurator.getRegionNames().toArray(new String[0]);
			JComponent result = InjectableComponentWrapper.getInjectableCombobox(parameter, regionStrings, Regions.US_EAST_1.getName());
			visibilityWrapperCreators.add(new VisibilityWrapperCreator(result, parameter));
			return result;
		}

		JComponent result = super.getParameterInputComponent(type, parameter);
		visibilityWrapperCreators.add(new VisibilityWrapperCreator(result, parameter));
		return result;
	}

	/**
	 * Returns the existing parameter or adds it with an empty value. Only secret_key is flagged as
	 * encrypted when created.
	 */
	private ConnectionParameterModel getOrCreateParameter(ConnectionParameterGroupModel group, String paramName) {
		ConnectionParameterModel parameter = group.getParameter(paramName);
		if (parameter != null) {
			return parameter;
		}
		boolean isEncrypted = "secret_key".equals(paramName);
		group.addOrSetParameter(paramName, "", isEncrypted, null, true);
		return group.getParameter(paramName);
	}

}
