// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.metadata;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConnectionConfiguration;

/**
 * Meta data of a connection: its type.
 */
public class ConnectionInformationMetaData extends MetaData {

	private final String connectionType;

	public ConnectionInformationMetaData(ConnectionConfiguration configuration) {
		super(ConnectionInformation.class);
		this.connectionType = configuration == null ? null : configuration.getType();
	}

	public String getConnectionType() {
		return connectionType;
	}
}
