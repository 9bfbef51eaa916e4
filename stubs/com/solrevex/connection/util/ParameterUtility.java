// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.util;

import com.solrevex.connection.configuration.ConfigurationParameterBuilder;

/**
 * Helpers for connection parameters.
 */
public final class ParameterUtility {

	private ParameterUtility() {
	}

	public static ConfigurationParameterBuilder getCPBuilder(String name, boolean encrypted) {
		return new ConfigurationParameterBuilder(name, encrypted);
	}
}
