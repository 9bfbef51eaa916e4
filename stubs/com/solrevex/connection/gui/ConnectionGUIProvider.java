// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * Creates the GUI that shows or edits a connection of one type.
 */
@FunctionalInterface
public interface ConnectionGUIProvider {

	/**
	 * Creates the GUI for a connection.
	 *
	 * @param parent
	 *            the window that will hold the GUI
	 * @param connection
	 *            the connection to show
	 * @param location
	 *            where the connection is stored, may be {@code null}
	 * @param editable
	 *            whether the user may change the connection
	 * @return the GUI
	 */
	AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location,
			boolean editable);
}
