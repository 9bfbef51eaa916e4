// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.adapter;

import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ConfigurableAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A connection object built from a connection's parameters, which it reads by their plain keys.
 */
public class ConnectionAdapter {

	private Map<String, String> parameters = new HashMap<>();
	private String name;

	/**
	 * Sets the parameter values this adapter works with.
	 */
	public void configure(Map<String, String> parameters) {
		this.parameters = new HashMap<>(parameters);
	}

	/**
	 * @return the name of the connection this adapter was built from
	 */
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public Map<String, String> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}

	public String getTypeId() {
		return null;
	}

	public TestConfigurableAction getTestAction() {
		return null;
	}

	public Collection<ConfigurableAction> getActions() {
		return new ArrayList<>();
	}

	public boolean isConnected() {
		return false;
	}

	public void cleanUp() {
		// nothing to release
	}
}
