/*
 * Downloads one file from Azure Data Lake Storage and delivers it on a single output port. The
 * constructor adds a metadata rule for that port and a process setup rule for the connection.
 * doWork reads the file parameter, obtains the connection adapter and delivers the result of
 * reading the file. The connection selector is only stored and returned for the connection
 * framework.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.operator.base.FileOutputRuleFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Operator which reads a file from Azure Data Lake Storage.
 */
public class AzureDataLakeReader extends Operator implements ConnectionSelectionProvider {

	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";
	/**
	 * The parameter key for the parameter for what to download from Azure Data Lake Storage.
	 */
	public static final String PARAMETER_FILE = "file";

	/**
	 * Field initializers run after the superclass constructor but before the constructor body, so
	 * the port already exists when the rules below refer to it.
	 */
	private OutputPort fileOutputPort = getOutputPorts().createPort(PARAMETER_FILE);

	private ConnectionInformationSelector selector;

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Creates a new instance of this operator.
	 *
	 * @param description
	 *        the operator description
	 */
	public AzureDataLakeReader(OperatorDescription description) {
		super(description);

		// Output metadata describes a file coming from Azure Data Lake Storage Gen1.
		getTransformer().addRule(FileOutputRuleFactory.create(fileOutputPort, "Azure Data Lake Storage Gen1"));
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		AzureDataLakeConnection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);
		try {
			connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "cloud-azure-datalakestorage");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.datalake.configuration_read");
		}
		// The configured path is wrapped in a new file object, and readFile receives a function
		// that turns a read failure into a download UserError carrying the exception message.
		fileOutputPort.deliver(connection.readFile(new AzureDataLakeFile(filePath), e -> new UserError(this, e, "azure.datalake.download_failed", e.getMessage())));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Unlike in the loop operator, the inherited parameters come first here, followed by the
		// connection parameters and then the required file path.
		List<ParameterType> parameterTypes = super.getParameterTypes();
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(
				PARAMETER_CONNECTION, "The Azure Data Lake Storage Gen1 connection.", "cloud-azure-datalakestorage");
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-datalakestorage", configurable));
		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The filename of the file to download from Azure Data Lake Storage. Note that you need Read and Execute permissions on the root directory to be "
						+ "able to list its content.", new AzureDataLakeFileSystemView(this));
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
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}

}
