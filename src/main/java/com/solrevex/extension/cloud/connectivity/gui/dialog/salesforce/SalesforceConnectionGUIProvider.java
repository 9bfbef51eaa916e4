/*
 * Supplies the Salesforce connection editor: each edit call builds a new SalesforceConnectionGUI
 * from the parent window, connection, repository location and editable flag.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

public class SalesforceConnectionGUIProvider implements ConnectionGUIProvider {

	@Override
	public AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		return new SalesforceConnectionGUI(parent, connection, location, editable);
	}
}
