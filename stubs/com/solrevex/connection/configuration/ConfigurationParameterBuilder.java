// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.configuration;

/**
 * Builds a {@link ConfigurationParameter}.
 */
public class ConfigurationParameterBuilder {

	private final String name;
	private final boolean encrypted;
	private String value;
	private boolean enabled = true;

	public ConfigurationParameterBuilder(String name, boolean encrypted) {
		this.name = name;
		this.encrypted = encrypted;
	}

	public ConfigurationParameterBuilder withValue(String value) {
		this.value = value;
		return this;
	}

	public ConfigurationParameterBuilder disable() {
		this.enabled = false;
		return this;
	}

	public ConfigurationParameter build() {
		return new ConfigurationParameter(name, value, encrypted, enabled);
	}
}
