/*
 * Checks what the plug-in registers. initPlugin must add a connection handler for each cloud type
 * and three Google services. initGui must then add the cell editors for the two custom parameter
 * types, mark the writing operators so they raise no result warning, and register a connection GUI
 * for each listed type. The gui helper opens the registered editor on a new connection of a given
 * type, which proves that handler and GUI agree on the type string.
 */
package com.solrevex.extension.cloud.connectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.cloud.connectivity.gui.connection.AmazonS3ConnectionGUI;
import com.solrevex.extension.cloud.connectivity.gui.connection.DropboxConnectionGUI;
import com.solrevex.extension.cloud.connectivity.gui.connection.GoogleServiceGUI;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.SalesforceConnectionGUI;
import com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value.SalesForceQueryValueCellEditor;
import com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value.ZapierURLValueCellEditor;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3Writer;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceRegistry;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesforceUpdater;
import com.solrevex.extension.cloud.connectivity.operator.zapier.TriggerZapier;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeSalesForceQuery;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeZapierURL;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The host loads the plug-in: initPlugin registers its connection handlers and Google services,
 * initGui its cell editors, result-warning operators and connection GUIs.
 */
class PluginInitCloudConnectivityTest {

	@Test
	void initPluginAndInitGuiRegisterEverything() {
		// initPlugin runs first, because initGui's connection GUIs look up the handlers it
		// registers.
		PluginInitCloudConnectivity.initPlugin();
		List<String> types = ConnectionHandlerRegistry.getInstance().getAllHandlers().stream()
				.map(ConnectionHandler::getType).collect(Collectors.toList());
		// containsAll allows other handlers to be registered too. The type list is the failure
		// message, so a missing type can be seen at once.
		assertTrue(types.containsAll(List.of("cloud_connectivity:cloud-salesforce", "cloud_connectivity:cloud-amazon-s3",
				"cloud_connectivity:cloud-azure-blobstorage", "cloud_connectivity:cloud-azure-datalakestorage",
				"cloud_connectivity:cloud-azure-gen2", "cloud_connectivity:google-cloud-storage",
				"cloud_connectivity:cloud-dropbox")), types.toString());
		// The registry is static and keeps only distinct services, so a second initPlugin in the
		// same JVM would still leave three.
		assertEquals(3, GoogleServiceRegistry.getServices().size());

		// A null argument is passed here; the assertions after it cover only registrations, not
		// shown windows.
		PluginInitCloudConnectivity.initGui(null);
		assertEquals(SalesForceQueryValueCellEditor.class,
				PropertyPanel.getPropertyValueCellEditorClass(ParameterTypeSalesForceQuery.class));
		assertEquals(ZapierURLValueCellEditor.class, PropertyPanel.getPropertyValueCellEditorClass(ParameterTypeZapierURL.class));
		// These operators write or trigger something rather than producing a result, so they are
		// the ones exempt from the result warning.
		assertTrue(ResultWarningPreventionRegistry.isPrevented(TriggerZapier.class));
		assertTrue(ResultWarningPreventionRegistry.isPrevented(AmazonS3Writer.class));
		assertTrue(ResultWarningPreventionRegistry.isPrevented(SalesforceUpdater.class));
		assertTrue(gui("cloud_connectivity:cloud-amazon-s3") instanceof AmazonS3ConnectionGUI);
		assertTrue(gui("cloud_connectivity:cloud-dropbox") instanceof DropboxConnectionGUI);
		assertTrue(gui("cloud_connectivity:google-cloud-storage") instanceof GoogleServiceGUI);
		assertTrue(gui("cloud_connectivity:cloud-salesforce") instanceof SalesforceConnectionGUI);
	}

	/**
	 * This opens a new connection named "c" in the registered editor. It fails with an exception
	 * if either the handler or the GUI provider is missing for the type.
	 */
	private static AbstractConnectionGUI gui(String type) {
		return ConnectionGUIRegistry.INSTANCE.getGUIProvider(type).edit(null,
				ConnectionHandlerRegistry.getInstance().getHandler(type).createNewConnectionInformation("c"), null, true);
	}
}
