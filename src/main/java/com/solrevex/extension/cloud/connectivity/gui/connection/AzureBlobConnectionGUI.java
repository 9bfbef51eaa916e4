/*
 * Changes the Azure Blob storage dialog only for the "endpoint" parameter. When that parameter is
 * editable, its input becomes an injectable combobox offering the configurator's endpoint
 * categories, with null passed as the default. Every other parameter, and a read-only endpoint,
 * gets the standard input from DefaultConnectionGUI.
 */
package com.solrevex.extension.cloud.connectivity.gui.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage.AzureBlobstorageConnectionConfigurator;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

import javax.swing.JComponent;

/**
 * Connection dialog UI for Azure Blob storage.
 *
 */
public class AzureBlobConnectionGUI extends DefaultConnectionGUI {

	public AzureBlobConnectionGUI(final Window parent, final ConnectionInformation connection, final RepositoryLocation location, final boolean editable) {
		super(parent, connection, location, editable);
	}

	@Override
	protected JComponent getParameterInputComponent(final String type, final ConnectionParameterModel parameter) {
		if (parameter.isEditable() && "endpoint".equals(parameter.getName())) {
			return InjectableComponentWrapper.getInjectableCombobox(parameter, AzureBlobstorageConnectionConfigurator.ENDPOINT_CATEGORIES, null);
		}
		return super.getParameterInputComponent(type, parameter);
	}



}
