// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The name, type and parameter groups of a connection. A parameter's full key is "group.name".
 */
public class ConnectionConfiguration {

	private final String name;
	private final String type;
	private final Map<String, List<ConfigurationParameter>> groups;

	ConnectionConfiguration(String name, String type, Map<String, List<ConfigurationParameter>> groups) {
		this.name = name;
		this.type = type;
		this.groups = new LinkedHashMap<>(groups);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public List<String> getGroupKeys() {
		return new ArrayList<>(groups.keySet());
	}

	public List<ConfigurationParameter> getParameters(String group) {
		return Collections.unmodifiableList(groups.getOrDefault(group, Collections.emptyList()));
	}

	public List<String> getAllParameterKeys() {
		List<String> keys = new ArrayList<>();
		groups.forEach((group, parameters) -> parameters.forEach(p -> keys.add(group + "." + p.getName())));
		return keys;
	}

	/**
	 * The value of the parameter with the full key "group.name", or {@code null}.
	 */
	public String getValue(String fullKey) {
		int dot = fullKey.indexOf('.');
		if (dot < 0) {
			return null;
		}
		String name = fullKey.substring(dot + 1);
		return getParameters(fullKey.substring(0, dot)).stream().filter(p -> p.getName().equals(name))
				.findFirst().map(ConfigurationParameter::getValue).orElse(null);
	}
}
