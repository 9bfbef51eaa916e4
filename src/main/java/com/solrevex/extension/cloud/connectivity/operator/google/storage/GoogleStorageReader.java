/*
 * Downloads one file from Google Cloud Storage and delivers it on the "file" output port. The base
 * constructor calls setupPortsBeforeConnectionPort, which creates that port and its metadata rule,
 * and only then builds the connection selector. At run time the base doWork checks the
 * connection's service type first, then the file path parameter is read, a client is connected and
 * the downloaded file object is delivered.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Downloads a remote file hosted by Google Cloud Storage.
 *
 */
public class GoogleStorageReader extends GoogleStorageOperator {

	/**
	 * @deprecated only for backwards compatibility
	 */
	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";

	/**
	 * Parameter key for the remote file path that is downloaded.
	 */
	public static final String PARAMETER_FILE = "file";

	/**
	 * Assigned during the base constructor; it has no initializer, so Java does not reset it after
	 * super(description) returns, and adding one would wipe the port.
	 */
	private OutputPort fileOutputPort;

    static {
        // plugin init sanity check
        PluginInitCloudConnectivity.verifyInstallation();
    }

    @Override
    protected void setupPortsBeforeConnectionPort() {
        // Created before the connection port so that the file port comes first; the rule announces
        // a FileObject on it during metadata checks.
        fileOutputPort = getOutputPorts().createPort("file");
        getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class));
        // create missing connection io object rules based on process setup
        getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
    }

    /**
	 * Constructor Operator Reader
	 */
	public GoogleStorageReader(OperatorDescription description) {
		super(description);
	}

	/**
	 * Overrides the Operator.doWork() method. The doWork() method will be called, when the
	 * Operator.execute() method is called. Downloads the file.
	 */
	@Override
	public void doWork() throws OperatorException {

        // Throws a UserError when the connection does not offer Google Storage, so no parameters
        // are read for a mismatched connection.
        super.doWork();

        String filePath = getParameterAsString(PARAMETER_FILE);

		LogService.getRoot().finer("Reading from Google Cloud Storage file: " + filePath);

		GoogleServiceConnection connection;

		try {
			connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "google-cloud-storage");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "google.configuration_read");
		}

        GoogleStorageClient client = GoogleStorageService.INSTANCE.createClient(connection, GoogleStorageClient.class);
		client.createConnection();
		// The path is wrapped in a GoogleStorageFile and read with the client's default error
		// handling for that path; the result goes straight to the output port.
		fileOutputPort.deliver(client.readFile(new GoogleStorageFile(filePath),
                client.getDefaultDownloadErrorSupplier(filePath, this)));
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		// Extends the base list, which already holds the connection parameters, so the file
		// parameter appears after them.
		List<ParameterType> parameterTypes = super.getParameterTypes();

		ParameterType type = new ParameterTypeRemoteFile(
				PARAMETER_FILE, "The filename of the file to download from Google Storage.",
				new GoogleStorageFileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);

		return parameterTypes;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}
}
