/*
 * Uploads the file object received on the input port to a path on Azure Data Lake Storage and
 * passes the same object on. doWork takes the input, obtains the connection adapter, reads the
 * whole stream into memory and writes it to the configured path. It delivers the input only after
 * the upload has succeeded. A pass-through rule copies input metadata to the output, and the
 * selector accessors serve the connection framework.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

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
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Operator which writes a file to Azure Data Lake Storage.
 */
public class AzureDataLakeWriter extends Operator implements ConnectionSelectionProvider {

	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";
	/**
	 * The parameter key for the target file on Azure Data Lake Storage.
	 */
	public static final String PARAMETER_FILE = "file";

	/**
	 * The input and the output port are both named after the file parameter key.
	 */
	private InputPort fileInputPort = getInputPorts().createPort(PARAMETER_FILE, FileObject.class);
	private OutputPort fileOutputPort = getOutputPorts().createPort(PARAMETER_FILE);

	private ConnectionInformationSelector selector;

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Creates a new instance of this operator.
	 *
	 * @param description
	 * 		the operator description
	 */
	public AzureDataLakeWriter(OperatorDescription description) {
		super(description);

		// Output metadata mirrors the input, because the same object is delivered unchanged.
		getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		FileObject fileObject = fileInputPort.getData(FileObject.class);
		AzureDataLakeConnection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);
		try {
			connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "cloud-azure-datalakestorage");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.datalake.configuration_read");
		}
		// Try-with-resources closes the stream even when the upload fails, and the whole content
		// is buffered as one byte array, so memory use grows with the size of the file.
		try (InputStream in = fileObject.openStream()) {
			connection.writeResource(filePath, IOUtils.toByteArray(in));
		} catch (IOException e) {
			// Failures while reading the input and failures while writing to the remote path both
			// map to the upload error with the exception message.
			throw new UserError(this, e, "azure.datalake.upload_failed", e.getMessage());
		}
		// Reached only after a successful upload, so downstream operators receive the very object
		// that was written.
		fileOutputPort.deliver(fileObject);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Parameters come in this order: inherited ones, then connection parameters, then the
		// required target path.
		List<ParameterType> parameterTypes = super.getParameterTypes();
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(
				PARAMETER_CONNECTION, "The Azure Data Lake Storage Gen1 connection.", "cloud-azure-datalakestorage");
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-datalakestorage", configurable));
		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The filename for the file on Azure Data Lake Storage. Note that you need Read and Execute permissions on the root directory to be able to "
						+ "list its content.", new AzureDataLakeFileSystemView(this));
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
		// Adds the switch to the new connection management to the incompatible versions the
		// superclass reports.
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}

}
