// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * Provides the {@link DefaultConnectionGUI}, for connection types without a GUI of their own.
 */
public class DefaultConnectionGUIProvider implements ConnectionGUIProvider {

	@Override
	public AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location,
			boolean editable) {
		return new DefaultConnectionGUI(parent, connection, location, editable);
	}
}
