// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.configuration;

/**
 * One parameter of a connection.
 */
public class ConfigurationParameter {

	private final String name;
	private final String value;
	private final boolean encrypted;
	private final boolean enabled;

	public ConfigurationParameter(String name, String value, boolean encrypted, boolean enabled) {
		this.name = name;
		this.value = value;
		this.encrypted = encrypted;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
