/*
 * Downloads one file from Dropbox into memory and delivers it as a file object on the operator's
 * single output port. doWork reads the path parameter and makes it absolute, resolves a Dropbox
 * connection through ConnectionAdapterHandler, then reuses or creates that connection's client. It
 * downloads into a byte buffer, wraps the bytes and delivers them. Dropbox, configuration and I/O
 * failures each become a UserError with their own message key. getParameterTypes supplies the
 * connection parameters and a remote file chooser; the selector field is only stored and returned
 * for the connection framework.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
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
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * An Operator that downloads a file from Dropbox given a file path.
 *
 */
public class DropboxReader extends Operator implements ConnectionSelectionProvider {

	/**
	 * The parameter name for the parameter in which the Connection can be specified. However, it has been deprecated
	 * with the new connection management. Use {@link #getConnectionSelector()} instead.
	 */
	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";

	/**
	 * The parameter key for the file path to the file to read
	 */
	public static final String PARAMETER_FILE = "file";

	/**
	 * Its metadata is declared as a new FileObject by the rule added in the constructor.
	 */
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");

	/**
	 * The connection selector
	 */
	private ConnectionInformationSelector selector;

	static {
		// Runs once when the class is loaded, before any instance is created.
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * the Constructor, which should be used for instantiations defined in the process XML
	 *
	 * @param description The operator's description, which was passed from the XML process definition
	 */
	public DropboxReader(OperatorDescription description) {
		super(description);

		getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class));
		// Lets the connection handler adjust process setup for this operator's connection
		// selection.
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));

	}

	@Override
	public void doWork() throws OperatorException {
		// Path to file to read on Dropbox
		DropboxConnection connection = null;
		// The parameter is declared non-optional in getParameterTypes.
		String file = getParameterAsString(PARAMETER_FILE);
		// make the path absolute
		if (!file.startsWith("/")) {
			// For example "reports/a.csv" becomes "/reports/a.csv"; a path that already starts
			// with a slash is left unchanged.
			file = "/" + file;
		}

		try {
			// Looks up the connection by the deprecated parameter name and the "cloud-dropbox"
			// type; a configuration problem stops the operator with a configuration error.
			connection = ConnectionAdapterHandler.getAdapter(this, DropboxReader.PARAMETER_CONNECTION,"cloud-dropbox");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "cloud.dropbox.configuration_error");
		}

		try {
			// The whole file is held in memory, so memory use grows with the file size.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DbxClientV2 client = connection.getClientInstance();

			// A client cached on the connection is reused; otherwise one is created.
			if(client == null) {
				client = connection.createClient();
			}

			// The download writes the content into the buffer and returns its metadata; a null
			// result is reported the same way as a missing file.
			FileMetadata fileMD = client.files().downloadBuilder(file).download(buffer);
			if(fileMD == null) {
				throw new UserError(this, "cloud.dropbox.file_not_found");
			}

			BufferedFileObject result = new BufferedFileObject(buffer.toByteArray());
			fileOutputPort.deliver(result);
		} catch (DownloadErrorException dee) {
			// Only a path error whose value is "not found" gets the file-not-found message; any
			// other download error is reported as a connection failure with its message.
			if (dee.errorValue.isPath() && dee.errorValue.getPathValue().isNotFound()) {
				throw new UserError(this, "cloud.dropbox.file_not_found");
			}
			throw new UserError(this, "cloud.dropbox.connection_failed", dee.getMessage());
		} catch (DbxException dbe) {
			// Any other Dropbox API error is also reported as a connection failure.
			throw new UserError(this, "cloud.dropbox.connection_failed", dbe.getMessage());
		} catch (IOException e) {
			// I/O errors during the transfer get the download-failed message instead.
			throw new UserError(this, "cloud.dropbox.download_failed", e.getMessage());
		}
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		// Null until the connection framework calls the setter.
		return selector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector connectionSelector) {
		this.selector = connectionSelector;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();

		// connection parameters
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				I18N.getMessage(I18N.getGUIBundle(),"gui.parameter.cloud.dropbox.connection.message"), "cloud-dropbox");
		// The handler builds the connection parameters, with the configurable type standing for
		// the legacy connection parameter.
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-dropbox", configurable));

		//File path parameter
		ParameterType file = new ParameterTypeRemoteFile(PARAMETER_FILE, I18N.getMessage(I18N.getGUIBundle(),"gui.parameter.cloud.dropbox.folderpath_read.message"), new DropboxFileSystemView(this));
		file.setExpert(false);
		file.setOptional(false);
		file.setPrimary(true);
		parameterTypes.add(file);

		return parameterTypes;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}

}
