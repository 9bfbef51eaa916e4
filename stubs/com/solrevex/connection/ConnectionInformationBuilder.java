// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;

/**
 * Builds a {@link ConnectionInformation}.
 */
public class ConnectionInformationBuilder {

	private final ConnectionConfiguration configuration;

	public ConnectionInformationBuilder(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	public ConnectionInformation build() {
		return new ConnectionInformation(configuration);
	}
}
