/*
 * Downloads one object from Amazon S3 and delivers it on the file output port. doWork reads the
 * file path parameter and obtains an AmazonS3Connection from the connection parameter. It then
 * opens the client connection and reads the object, with the connection's download error supplier
 * turning read failures into operator errors. The constructor registers the output metadata rule
 * and the connection setup rule. getParameterTypes appends the connection parameters and a
 * required remote file chooser to the inherited parameters.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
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

public class AmazonS3Reader extends Operator implements ConnectionSelectionProvider {

	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";

	/**
	 * Only stored and returned for the connection framework through ConnectionSelectionProvider.
	 */
	private ConnectionInformationSelector selector;

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Field initializers run after super(description) and before the constructor body, so this
	 * port already exists when the constructor builds its rule.
	 */
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");

	/**
	 * exposed constructor for the process
	 */
	public AmazonS3Reader(OperatorDescription description) {
		super(description);

		// Describes the output port as a file from the Amazon S3 source before execution.
		getTransformer().addRule(FileOutputRuleFactory.create(fileOutputPort, "Amazon S3"));
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		String filePath = getParameterAsString(PARAMETER_FILE);
		AmazonS3Connection connection;
		try {
			// A configuration problem while reading the connection becomes a user error with the
			// configuration-read key.
			connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "cloud-amazon-s3");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "amazon.configuration_read");
		}

		try {
			// SDK client failures while connecting are reported as connection_failed with the SDK
			// message, apart from failures during the read below.
			connection.createConnection();
		} catch (AmazonClientException ace) {
			throw new UserError(this, ace, "amazon.connection_failed", ace.getMessage());
		}


		// The path string is wrapped in an AmazonS3File with no existence check. Failures during
		// the read go through the error supplier built for that same path.
		fileOutputPort.deliver(connection.readFile(new AmazonS3File(filePath),
				connection.getDefaultDownloadErrorSupplier(filePath, this)));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();
		// connection params
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"The Amazon S3 connection.", "cloud-amazon-s3");
		// The connection parameters follow the inherited ones, and the file parameter is added
		// last.
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-amazon-s3", configurable));

		// The path of the Amazon S3 blob to read
		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The filename of the file to download from Amazon S3.", new AmazonS3FileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		type.setPrimary(true);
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
		// Adds the new-connection-management marker to the inherited incompatible version changes.
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}
}
