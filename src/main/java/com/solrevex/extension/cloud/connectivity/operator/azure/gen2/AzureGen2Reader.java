/*
 * Defines an operator that downloads one file from Azure Data Lake Storage Gen2 and delivers it on
 * its single output port. At design time, the constructor's rules publish
 * LazyLoadedBufferedFileObject meta data annotated with the provider name and hook connection
 * setup into the process. At run time, doWork reads the file parameter and looks up the adapter of
 * type cloud-azure-gen2 through the 'connection' parameter. It then initializes that adapter and
 * delivers what readFile returns. The selector field only backs the ConnectionSelectionProvider
 * getter and setter.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.gen2;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.operator.base.FileOutputRuleFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;

/**
 * Operator to read files from Azure Data Lake Storage and deliver it to a file output port.
 *
 */
public class AzureGen2Reader extends Operator implements ConnectionSelectionProvider {

	/**
	 * Name of the 'File' parameter.
	 */
	public static final String PARAMETER_FILE = "file";

	/**
	 * The file {@link OutputPort}.
	 */
	private OutputPort fileOutputPort = getOutputPorts().createPort(PARAMETER_FILE);

	/**
	 * Connection selector.
	 */
	private ConnectionInformationSelector selector;

	static {
		// Runs once when the class is loaded, before any instance of the operator exists.
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Constructor.
	 *
	 * @param description the operator description
	 */
	public AzureGen2Reader(final OperatorDescription description) {
		super(description);
		// The factory rule delivers fresh file meta data on every meta data pass instead of
		// deriving it from inputs, since this operator creates no input port.
		getTransformer().addRule(FileOutputRuleFactory.create(fileOutputPort, "Azure Data Lake Storage Gen2"));
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		AzureGen2Connection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);

		try {
			// The 'connection' key and the cloud-azure-gen2 type id here match those registered in
			// getParameterTypes. If the adapter is not an AzureGen2Connection, the cast throws
			// ClassCastException.
			connection = (AzureGen2Connection) ConnectionAdapterHandler
					.getAdapter(this, "connection", "cloud-azure-gen2");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.gen2.configuration_read");
		}

		connection.initConfiguration();

		// The lambda turns a failure e into a UserError keyed azure.gen2.download_failed that
		// carries e's message, so readFile can report download problems as user errors.
		fileOutputPort.deliver(connection.readFile(filePath, e ->  new UserError(this,
				e, "azure.gen2.download_failed",
						e.getMessage())));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();

		ParameterTypeConfigurable type =
				new ParameterTypeConfigurable("connection", "The Azure Data Lake Storage Gen2 connection.", "cloud-azure-gen2");
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-gen2", type));

		ParameterTypeRemoteFile file = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The filename of the file to download from Azure Data Lake Storage Gen2. Note that you need Read and Execute permissions on the root directory to be able to list its content.",
				new AzureGen2FileSystemView(this));
		// The file is required and shown without expert mode. The chooser lists remote content
		// through an AzureGen2FileSystemView bound to this operator.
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
