package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.WriteMode;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorProgress;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * An Operator that uploads a file (given a {@link FileObject}) to Dropbox to a certain location.
 *
 */
public class DropboxWriter extends Operator implements ConnectionSelectionProvider {

	/**
	 * The parameter name for the parameter in which the Connection can be specified. However, it has been deprecated
	 * with the new connection management. Use {@link #getConnectionSelector()} instead.
	 */
	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";

	/**
	 * The parameter key for the file path to write to on Dropbox
	 */
	public static final String PARAMETER_FILE = "file";

	/**
	 * The parameter key indicating that the file should be overwritten or not if it already exists
	 */
	public static final String PARAMETER_OVERWRITE = "overwrite";

	/*
	The max number of bytes sent in a single upload request. Larger files are uploaded in chunks of this size through
	an upload session.
	 */
	private static final long MAX_BYTES = 150_000_000L;

	private InputPort fileInputPort = getInputPorts().createPort("file", FileObject.class);
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");

	/**
	 * The connection selector
	 */
	private ConnectionInformationSelector selector;

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * the Constructor, which should be used for instantiations defined in the process XML
	 *
	 * @param description The operator's description, which was passed from the XML process definition
	 */
	public DropboxWriter(OperatorDescription description) {
		super(description);

		getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		FileObject fileObject = fileInputPort.getData(FileObject.class);
		DropboxConnection connection = null;
		String file = getParameterAsString(PARAMETER_FILE);
		boolean overwrite = getParameterAsBoolean(PARAMETER_OVERWRITE);

		try {
			connection = ConnectionAdapterHandler.getAdapter(this, DropboxWriter.PARAMETER_CONNECTION,"cloud-dropbox");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "cloud.dropbox.configuration_error");
		}

		try {
			DbxClientV2 client = connection.getClientInstance();
			if(client == null) {
				client = connection.createClient();
			}

			try (InputStream inputStream = fileObject.openStream()) {
				// Same normalization as in the reader: "/" is prepended to relative paths.
				if (!file.startsWith("/")) {
					file = "/" + file;
				}

				long length = fileObject.getLength();
				if (length <= MAX_BYTES) {
					uploadInSingleRequest(file, overwrite, client, inputStream);
				} else {
					uploadAsBatch(file, length, overwrite, client, inputStream);
				}
			}
		} catch (DbxException dbxe) {
			throw new UserError(this, "cloud.dropbox.connection_failed", dbxe.getMessage());
		} catch (IOException ioe) {
			throw new UserError(this, "cloud.dropbox.upload_failed", ioe.getMessage());
		}

		fileOutputPort.deliver(fileObject);
	}

	private void uploadInSingleRequest(String file, boolean overwrite, DbxClientV2 client, InputStream inputStream) throws UploadErrorException, DbxException, IOException {
		UploadBuilder uploader = client.files().uploadBuilder(file);
		// With overwrite, an existing file is replaced. Without it, the upload is added and
		// renamed on a name clash, so the existing file is kept.
		uploader.withMode(overwrite ? WriteMode.OVERWRITE : WriteMode.ADD).withAutorename(!overwrite);
		uploader.uploadAndFinish(inputStream);
	}

	private void uploadAsBatch(String file, long length, boolean overwrite, DbxClientV2 client, InputStream inputStream) throws DbxException, IOException, ProcessStoppedException {
		OperatorProgress progress = getProgress();

		if(progress != null) {
			// the number of chunks, rounded up
			progress.setTotal((int) ((length + MAX_BYTES - 1) / MAX_BYTES));
		}

		DbxUserFilesRequests fileClient = client.files();
		// All upload calls read from the same stream, each continuing where the previous one
		// stopped, so their order must stay as it is. Because length is greater than MAX_BYTES
		// here, the first chunk is always full.
		UploadSessionStartResult startResult = fileClient.uploadSessionStart().uploadAndFinish(inputStream, MAX_BYTES);
		String sessionID = startResult.getSessionId();

		if(progress != null) {
			progress.setCompleted(1);
		}

		// Upload chunks of `MAX_BYTES` bytes at a time until the remaining data is less than `MAX_BYTES`
		int steps = 1;
		// The cursor offset must equal the number of bytes already sent in the session.
		long offset = MAX_BYTES;
		length -= MAX_BYTES;
		// the last 1..MAX_BYTES bytes are left for the finish call, so no empty append is sent
		while (length > MAX_BYTES) {
			UploadSessionCursor cursor = new UploadSessionCursor(sessionID, offset);
			fileClient.uploadSessionAppendV2(cursor).uploadAndFinish(inputStream, MAX_BYTES);
			offset += MAX_BYTES;
			length -= MAX_BYTES;

			if (progress != null) {
				progress.setCompleted(++steps);
			}
		}

		// Uses the same write mode and autorename as the single request, so the result does not
		// depend on file size.
		CommitInfo commitInfo = CommitInfo.newBuilder(file).withMode(overwrite ? WriteMode.OVERWRITE : WriteMode.ADD).withAutorename(!overwrite).build();
		// Sending only the remaining length commits the file with its full size, offset plus
		// length.
		fileClient.uploadSessionFinish(new UploadSessionCursor(sessionID, offset), commitInfo).uploadAndFinish(inputStream, length);
		if (progress != null) {
			progress.complete();
		}
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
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
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-dropbox", configurable));

		//File path parameter
		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE, I18N.getMessage(I18N.getGUIBundle(),"gui.parameter.cloud.dropbox.folderpath_read.message"), new DropboxFileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		type.setPrimary(true);
		parameterTypes.add(type);

		//Overwrite parameter
		type = new ParameterTypeBoolean(PARAMETER_OVERWRITE, I18N.getMessage(I18N.getGUIBundle(),"gui.parameter.cloud.dropbox.overwrite.message"), false);
		parameterTypes.add(type);

		return parameterTypes;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}
}
