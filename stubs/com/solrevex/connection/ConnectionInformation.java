// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;

/**
 * A connection as the user saved it: its configuration.
 */
public class ConnectionInformation {

	private final ConnectionConfiguration configuration;

	ConnectionInformation(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}
}
