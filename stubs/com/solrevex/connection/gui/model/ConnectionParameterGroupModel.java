// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.gui.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One parameter group of a {@link ConnectionModel}, holding its parameters in order.
 */
public class ConnectionParameterGroupModel {

	private final ConnectionModel parent;
	private final String name;
	private final List<ConnectionParameterModel> parameters = new ArrayList<>();

	/**
	 * @param parent
	 *            the connection model the group belongs to
	 * @param name
	 *            the group key
	 */
	public ConnectionParameterGroupModel(ConnectionModel parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	/**
	 * @return the connection model the group belongs to
	 */
	public ConnectionModel getParent() {
		return parent;
	}

	/**
	 * @return the group key
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the parameters of the group, in order
	 */
	public List<ConnectionParameterModel> getParameters() {
		return Collections.unmodifiableList(parameters);
	}

	/**
	 * @param name
	 *            the parameter name
	 * @return the parameter, or {@code null} if the group has none of that name
	 */
	public ConnectionParameterModel getParameter(String name) {
		for (ConnectionParameterModel parameter : parameters) {
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}

	/**
	 * Adds a parameter to the group, or sets the values of the parameter of that name.
	 *
	 * @param name
	 *            the parameter name
	 * @param value
	 *            the value
	 * @param encrypted
	 *            whether the value is secret
	 * @param injectorName
	 *            the name of the value provider that injects the value, or {@code null} if the value is not injected
	 * @param enabled
	 *            whether the parameter is in effect
	 */
	public void addOrSetParameter(String name, String value, boolean encrypted, String injectorName, boolean enabled) {
		ConnectionParameterModel parameter = getParameter(name);
		if (parameter == null) {
			parameters.add(new ConnectionParameterModel(this, name, value, encrypted, injectorName != null, enabled));
		} else {
			parameter.setValue(value);
			parameter.setEncrypted(encrypted);
			parameter.setInjected(injectorName != null);
			parameter.setEnabled(enabled);
		}
	}
}
