// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.gui.model;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The editable model of a connection shown in a connection GUI: its name, type and parameter groups, built from a
 * {@link ConnectionInformation}, and turned back into one with the edited values.
 */
public class ConnectionModel {

	private final String name;
	private final String type;
	private final boolean editable;
	private final List<ConnectionParameterGroupModel> groups = new ArrayList<>();

	/**
	 * Builds the model from the groups and parameters of the connection's configuration.
	 *
	 * @param connection
	 *            the connection to show
	 * @param editable
	 *            whether the user may change the connection
	 */
	public ConnectionModel(ConnectionInformation connection, boolean editable) {
		ConnectionConfiguration configuration = connection.getConfiguration();
		this.name = configuration.getName();
		this.type = configuration.getType();
		this.editable = editable;
		for (String groupKey : configuration.getGroupKeys()) {
			ConnectionParameterGroupModel group = new ConnectionParameterGroupModel(this, groupKey);
			for (ConfigurationParameter parameter : configuration.getParameters(groupKey)) {
				group.addOrSetParameter(parameter.getName(), parameter.getValue(), parameter.isEncrypted(), null,
						parameter.isEnabled());
			}
			groups.add(group);
		}
	}

	/**
	 * @return the name of the connection
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the full type id of the connection
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return whether the user may change the connection
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * @return the parameter groups, in the order of the configuration
	 */
	public List<ConnectionParameterGroupModel> getParameterGroups() {
		return Collections.unmodifiableList(groups);
	}

	/**
	 * Looks up a parameter.
	 *
	 * @param group
	 *            the group key
	 * @param name
	 *            the parameter name within the group
	 * @return the parameter, or {@code null} if there is no such group or parameter
	 */
	public ConnectionParameterModel getParameter(String group, String name) {
		for (ConnectionParameterGroupModel groupModel : groups) {
			if (groupModel.getName().equals(group)) {
				return groupModel.getParameter(name);
			}
		}
		return null;
	}

	/**
	 * Builds a new connection from the current, possibly edited, values of this model.
	 *
	 * @return the new connection
	 */
	public ConnectionInformation toConnectionInformation() {
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(name, type);
		for (ConnectionParameterGroupModel group : groups) {
			List<ConfigurationParameter> parameters = new ArrayList<>();
			for (ConnectionParameterModel parameter : group.getParameters()) {
				parameters.add(new ConfigurationParameter(parameter.getName(), parameter.getValue(),
						parameter.isEncrypted(), parameter.isEnabled()));
			}
			builder.withKeys(group.getName(), parameters);
		}
		return new ConnectionInformationBuilder(builder.build()).build();
	}
}
