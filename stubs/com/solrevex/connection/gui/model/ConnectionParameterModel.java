// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.gui.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One parameter of a connection in a connection GUI. Its value and enabled state are observable properties, so that
 * components and other parameters can follow them.
 */
public class ConnectionParameterModel {

	private final ConnectionParameterGroupModel group;
	private final String name;
	private final StringProperty value;
	private final BooleanProperty enabled;
	private boolean encrypted;
	private boolean injected;

	/**
	 * @param group
	 *            the group the parameter belongs to
	 * @param name
	 *            the parameter name
	 * @param value
	 *            the value
	 * @param encrypted
	 *            whether the value is secret
	 * @param injected
	 *            whether the value is injected by a value provider
	 * @param enabled
	 *            whether the parameter is in effect
	 */
	public ConnectionParameterModel(ConnectionParameterGroupModel group, String name, String value, boolean encrypted,
			boolean injected, boolean enabled) {
		this.group = group;
		this.name = name;
		this.value = new SimpleStringProperty(this, "value", value);
		this.enabled = new SimpleBooleanProperty(this, "enabled", enabled);
		this.encrypted = encrypted;
		this.injected = injected;
	}

	/**
	 * @return the group the parameter belongs to
	 */
	public ConnectionParameterGroupModel getGroup() {
		return group;
	}

	/**
	 * @return the parameter name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value, may be {@code null}
	 */
	public String getValue() {
		return value.get();
	}

	/**
	 * @param value
	 *            the new value
	 */
	public void setValue(String value) {
		this.value.set(value);
	}

	/**
	 * @return the observable value
	 */
	public StringProperty valueProperty() {
		return value;
	}

	/**
	 * @return whether the parameter is in effect
	 */
	public boolean isEnabled() {
		return enabled.get();
	}

	/**
	 * @param enabled
	 *            whether the parameter is in effect
	 */
	public void setEnabled(boolean enabled) {
		this.enabled.set(enabled);
	}

	/**
	 * @return the observable enabled state
	 */
	public BooleanProperty enabledProperty() {
		return enabled;
	}

	/**
	 * @return whether the value is secret
	 */
	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * @param encrypted
	 *            whether the value is secret
	 */
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * @return whether the value is injected by a value provider
	 */
	public boolean isInjected() {
		return injected;
	}

	/**
	 * @param injected
	 *            whether the value is injected by a value provider
	 */
	public void setInjected(boolean injected) {
		this.injected = injected;
	}

	/**
	 * @return whether the user may change the value: the connection is editable and the value is not injected
	 */
	public boolean isEditable() {
		return group.getParent().isEditable() && !injected;
	}
}
