// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a {@link ConnectionConfiguration}.
 */
public class ConnectionConfigurationBuilder {

	private final String name;
	private final String type;
	private final Map<String, List<ConfigurationParameter>> groups = new LinkedHashMap<>();

	public ConnectionConfigurationBuilder(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public ConnectionConfigurationBuilder withKeys(String group, List<ConfigurationParameter> parameters) {
		groups.computeIfAbsent(group, g -> new ArrayList<>()).addAll(parameters);
		return this;
	}

	public ConnectionConfiguration build() {
		return new ConnectionConfiguration(name, type, groups);
	}
}
