/*
 * Defines an operator that uploads the file arriving on its input port to a path in Azure Data
 * Lake Storage Gen2, then forwards the same file object unchanged. The pass-through rule copies
 * input meta data to the output, and the process setup rule ties in the connection selection.
 * doWork takes the input first, then resolves the 'connection' adapter of type cloud-azure-gen2.
 * It initializes that adapter and streams the file to the path in the file parameter.
 * Configuration errors and upload errors surface under distinct UserError keys.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.gen2;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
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

/**
 * Operator to write files to Azure Data Lake Storage from an input port.
 *
 */
public class AzureGen2Writer extends Operator implements ConnectionSelectionProvider {

	/**
	 * Name of the 'File' parameter.
	 */
	public static final String PARAMETER_FILE = "file";

	/**
	 * The file {@link InputPort}.
	 */
	private InputPort fileInputPort = getInputPorts().createPort(PARAMETER_FILE, FileObject.class);

	/**
	 * The file {@link OutputPort}.
	 */
	private OutputPort fileOutputPort = getOutputPorts().createPort(PARAMETER_FILE);

	/**
	 * Connection selector.
	 */
	private ConnectionInformationSelector selector;

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Constructor.
	 *
	 * @param description the operator description
	 */
	public AzureGen2Writer(final OperatorDescription description) {
		super(description);
		// Output meta data mirrors the input's, which matches the run-time behaviour of delivering
		// the received object itself.
		getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		FileObject fileObject = fileInputPort.getData(FileObject.class);
		AzureGen2Connection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);

		try {
			connection = (AzureGen2Connection) ConnectionAdapterHandler
					.getAdapter(this, "connection", "cloud-azure-gen2");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.gen2.configuration_write");
		}

		connection.initConfiguration();


		// The try-with-resources closes the stream whether writeFile succeeds or throws, so a
		// failed upload leaves no open stream behind.
		try (InputStream in = fileObject.openStream()) {
			connection.writeFile(filePath, in);
		} catch (RuntimeException | IOException e) {
			throw new UserError(this, e, "azure.gen2.upload_failed", e.getMessage());
		}

		// This is reached only after a successful write. The original input object is forwarded,
		// not a re-read of the uploaded file.
		fileOutputPort.deliver(fileObject);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();

		ParameterTypeConfigurable type =
				new ParameterTypeConfigurable("connection", "The Azure Data Lake Storage Gen2 connection.", "cloud-azure-gen2");
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-gen2", type));

		ParameterTypeRemoteFile file = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The filename for the file on Azure Data Lake Storage. Note that you need Read and Execute permissions on the root directory to be able to list its content.",
				new AzureGen2FileSystemView(this));
		// The file is required and non-expert, and its chooser browses the store through an
		// AzureGen2FileSystemView bound to this operator.
		file.setOptional(false);
		file.setExpert(false);
		parameterTypes.add(file);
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
}
