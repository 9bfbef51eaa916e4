/*
 * Wires the cloud connectivity extension into the host application by registering Google services
 * and connection handlers, then cell editors, operator classes and connection GUIs. Loading the
 * class first runs the jar signature check, so a failed check stops class initialization before
 * any hook can run. initPlugin fills the shared handlers list with pairs of a handler and a
 * GUI-provider supplier, and registers each handler. initGui later reads that same list to
 * register one GUI provider per handler type, so initPlugin must run before initGui. The remaining
 * hooks do nothing or return fixed answers.
 */
package com.solrevex.extension.cloud.connectivity;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.DefaultConnectionGUIProvider;
import com.solrevex.extension.cloud.connectivity.connection.util.SalesforceConnectionHandler;
import com.solrevex.extension.cloud.connectivity.gui.connection.AmazonS3ConnectionGUI;
import com.solrevex.extension.cloud.connectivity.gui.connection.AzureBlobConnectionGUI;
import com.solrevex.extension.cloud.connectivity.gui.connection.AzureGen2ConnectionGUI;
import com.solrevex.extension.cloud.connectivity.gui.connection.DropboxConnectionGUI;
import com.solrevex.extension.cloud.connectivity.gui.connection.GoogleServiceGUI;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.SalesforceConnectionGUIProvider;
import com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value.SalesForceQueryValueCellEditor;
import com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value.ZapierURLValueCellEditor;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3ConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3Writer;
import com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage.AzureBlobStorageWriter;
import com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage.AzureBlobstorageConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage.AzureDataLakeConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage.AzureDataLakeWriter;
import com.solrevex.extension.cloud.connectivity.operator.azure.gen2.AzureGen2ConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.azure.gen2.AzureGen2Writer;
import com.solrevex.extension.cloud.connectivity.operator.dropbox.DropboxConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.dropbox.DropboxWriter;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceRegistry;
import com.solrevex.extension.cloud.connectivity.operator.google.drive.scope.GoogleDriveReadScope;
import com.solrevex.extension.cloud.connectivity.operator.google.drive.scope.GoogleDriveReadWriteScope;
import com.solrevex.extension.cloud.connectivity.operator.google.storage.GoogleStorageService;
import com.solrevex.extension.cloud.connectivity.operator.google.storage.GoogleStorageWriter;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesforceUpdater;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesforceWriter;
import com.solrevex.extension.cloud.connectivity.operator.zapier.TriggerZapier;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeSalesForceQuery;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeZapierURL;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.tools.container.Pair;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Initializer class for this extension.
 */
public class PluginInitCloudConnectivity {

	/** The key to identify that the operator is provided through the cloud_connectivity extension. */
	public static final String CLOUD_CONNECTIVITY_NAMESPACE = "cloud_connectivity";

	/** Identifier for the operators' port into which the connection should be passed */
	public static final String OPERATOR_PARAMETER_CONNECTION = "connection";

	/**
	 * Pairs each connection handler with a supplier of its GUI provider. initPlugin assigns it and
	 * initGui reads it, and it is null until initPlugin has run.
	 */
	private static List<Pair<ConnectionHandler, Supplier<? extends ConnectionGUIProvider>>> handlers;

	static {
		// Runs once when the class is initialized. The RuntimeException that verifyInstallation
		// throws on a signature failure aborts class initialization, so none of the hooks below
		// can be called afterwards.
		verifyInstallation();
	}

	/**
	 * Registers the three Google services, then builds the handler list in a fixed order and
	 * registers every handler with the global registry. Each call replaces the list with a new
	 * one.
	 */
	public static void initPlugin() {
		GoogleServiceRegistry.registerService(GoogleStorageService.INSTANCE);
		GoogleServiceRegistry.registerService(GoogleDriveReadScope.INSTANCE);
		GoogleServiceRegistry.registerService(GoogleDriveReadWriteScope.INSTANCE);

		handlers = new ArrayList<>();
		// The Salesforce supplier constructs a provider object. The lambdas below instead return a
		// constructor reference, which itself serves as the provider. No supplier runs here; each
		// runs only when initGui calls get().
		handlers.add(new Pair<>(new SalesforceConnectionHandler(), SalesforceConnectionGUIProvider::new));
		handlers.add(new Pair<>(new AmazonS3ConnectionConfigurator(), () -> AmazonS3ConnectionGUI::new));
		handlers.add(new Pair<>(new AzureBlobstorageConnectionConfigurator(), () -> AzureBlobConnectionGUI::new));
		// Azure Data Lake has no dedicated GUI class and is paired with the default provider.
		handlers.add(new Pair<>(new AzureDataLakeConnectionConfigurator(), DefaultConnectionGUIProvider::new));
		handlers.add(new Pair<>(new AzureGen2ConnectionConfigurator(), () -> AzureGen2ConnectionGUI::new));
		handlers.add(new Pair<>(new GoogleServiceConnectionConfigurator(), () -> GoogleServiceGUI::new));
		handlers.add(new Pair<>(new DropboxConnectionConfigurator(), () -> DropboxConnectionGUI::new));
		// Only the handler half of each pair is registered here; the GUI half is registered in
		// initGui.
		handlers.forEach(handler -> ConnectionHandlerRegistry.getInstance().registerHandler(handler.getFirst()));
	}

	/**
	 * Precondition: initPlugin has already run, otherwise handlers is null and the final
	 * registration step fails. Binds the two custom parameter types to their value cell editors
	 * before the operator and GUI registrations.
	 */
	public static void initGui(MainFrame mainframe) {
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeSalesForceQuery.class,
				SalesForceQueryValueCellEditor.class);
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeZapierURL.class,
				ZapierURLValueCellEditor.class);

		// Nine operator classes are added: the Zapier trigger and each storage or Salesforce
		// writer or updater. A new operator of this kind needs its own entry here.
		ResultWarningPreventionRegistry.addOperatorClass(TriggerZapier.class);
		ResultWarningPreventionRegistry.addOperatorClass(AmazonS3Writer.class);
		ResultWarningPreventionRegistry.addOperatorClass(AzureBlobStorageWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(AzureDataLakeWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(AzureGen2Writer.class);
		ResultWarningPreventionRegistry.addOperatorClass(GoogleStorageWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(DropboxWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(SalesforceWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(SalesforceUpdater.class);

		// Calling get() on the supplier creates the GUI provider only at this point. The provider
		// is registered under the type string that its paired handler reports, so each handler and
		// its GUI stay matched by type.
		handlers.forEach(handler -> ConnectionGUIRegistry.INSTANCE.registerGUIProvider(handler.getSecond().get(),
				handler.getFirst().getType()));
	}

	public static void initFinalChecks() {
		// nothing to do
	}

	public static void initPluginManager() {
		// nothing to do at the moment
	}

	/**
	 * Allows an extension to show an about box the first time the extension is started.
	 *
	 * @return {@code true} if the about box should be shown
	 */
	public static Boolean showAboutBox() {
		return false;
	}

	/**
	 * Verifies that all extension jars used for initializing the Extension are signed.
	 */
	public static void verifyInstallation() {
		try {
			// Passes the class of the license manager currently held by the registry, together
			// with the core class, this extension's class and the professional extension's class,
			// to the jar verifier.
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(),
					SolreVex.class,
					PluginInitCloudConnectivity.class,
					PluginInitProfessional.class);
		} catch (GeneralSecurityException e) {
			// The checked security exception is wrapped in an unchecked one so that it can leave
			// the static initializer.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Specifies if the operators of this extension should be displayed in an extension specific
	 * tree root in the group hierarchy.
	 *
	 * @return {@code true} to show a root element in the Operators panel; {@code false} to display this
	 * extension in the core groups
	 */
	public static Boolean useExtensionTreeRoot() {
		return false;
	}

}
