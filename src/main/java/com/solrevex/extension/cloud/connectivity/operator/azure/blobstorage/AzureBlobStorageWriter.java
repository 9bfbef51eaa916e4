/*
 * Operator that uploads the file object arriving at its input port to Azure Blob Storage and then
 * hands the same object on unchanged. The constructor's pass-through rule makes the output port
 * mirror the input, and the setup rule ties the operator to the connection handling. At run time
 * doWork resolves the configured connection, streams the file to the path from the file parameter,
 * and delivers the file only after the upload succeeded. getParameterTypes supplies the connection
 * parameters and the remote file chooser, and the selector field holds what the connection
 * framework sets through the provider interface.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Writes the file from its input port to Azure Blob Storage and passes it on.
 */
public class AzureBlobStorageWriter extends Operator implements ConnectionSelectionProvider {

	/** Deprecated parameter key for the old parameters */
	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";
	/** Parameter key for the target file: /container/path */
	public static final String PARAMETER_FILE = "file";

	/**
	 * Field initializers run after the Operator constructor, so both ports exist before the
	 * constructor body registers the rules that reference them.
	 */
	private InputPort fileInputPort = getInputPorts().createPort(PARAMETER_FILE, FileObject.class);
	private OutputPort fileOutputPort = getOutputPorts().createPort(PARAMETER_FILE);

	/** connection selector */
	private ConnectionInformationSelector selector;

	static {
		// Runs once when the class is loaded, before any instance is created.
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Standard constructor
	 *
	 * @param description operator description
	 */
	public AzureBlobStorageWriter(OperatorDescription description) {
		super(description);

		getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		FileObject fileObject = fileInputPort.getData(FileObject.class);
		AzureBlobConnection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);
		try {
			// The key and type id must match those used in getParameterTypes and the blob storage
			// configurator's TYPE_ID, or the configured connection is not found.
			connection = (AzureBlobConnection) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION,
					"cloud-azure-blobstorage");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.blobstorage.configuration_read");
		}

		// Try-with-resources closes the file's stream whatever the outcome. URI and key errors are
		// reported as connection failures, while I/O and other runtime errors count as failed
		// uploads.
		try (InputStream in = fileObject.openStream()) {
			connection.writeResource(filePath, in);
		} catch (URISyntaxException | InvalidKeyException e) {
			throw new UserError(this, e, "azure.blobstorage.connection_failed", e.getMessage());
		} catch (IOException | RuntimeException e) {
			throw new UserError(this, e, "azure.blobstorage.upload_failed", e.getMessage());
		}

		fileOutputPort.deliver(fileObject);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();

		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"The Azure Blob Storage connection.", "cloud-azure-blobstorage");
		// The connection parameters are added first and the file parameter after them, which is
		// the order in which they are listed.
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-blobstorage", configurable));

		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The filename for the file in Azure Blob Storage, starting with its container.",
				new AzureBlobFileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);

		return parameterTypes;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return selector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		this.selector = selector;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Appends the change to the new connection management to the parent's list of incompatible
		// version changes.
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}
}
