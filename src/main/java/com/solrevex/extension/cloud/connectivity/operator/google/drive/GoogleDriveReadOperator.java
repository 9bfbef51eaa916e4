/*
 * Fetches one Google Drive file and delivers it as a file object on the "file" output port. doWork
 * first runs the base connection type check, opens a Drive client from the selected connection,
 * and takes the file ID from the file parameter. Google Workspace files are exported to a mime
 * type picked by the conversion setting; any other file is downloaded as is.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.drive;

import com.google.api.services.drive.model.File;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * The Google Drive File reader Operator implementation which converts Google Workspace files to specific file types.
 */
public class GoogleDriveReadOperator extends GoogleDriveOperator {

	/**
	 * Assigned in setupPortsBeforeConnectionPort during the base constructor, so it must keep
	 * having no initializer or it would be reset to null afterwards.
	 */
	private OutputPort fileOutputPort;

	/**
	 * Creates the output port.
	 */
	@Override
	protected void setupPortsBeforeConnectionPort() {
		fileOutputPort = getOutputPorts().createPort("file");
		// Declares that this port produces a new FileObject, so the port's metadata reports that
		// type.
		getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class));
		// create process setup rule for selection of connection
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	public GoogleDriveReadOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {

		super.doWork();

		// Get connection
		GoogleServiceConnection connection = getConnection();

		GoogleDriveClient client = GoogleDriveClient.createClientForScope(connection);
		try {
			client.createConnection();
		} catch (IOException | GeneralSecurityException e) {
			throw new UserError(this, e, "google_drive.create_connection");
		}

		String fileParam = getParameterAsString(PARAMETER_FILE).trim();
		// Keeps the text after the last '#': "reports/q1#abc123" gives "abc123". With no '#',
		// lastIndexOf returns -1 and the whole trimmed value is used as the ID.
		String fileId = fileParam.substring(fileParam.lastIndexOf('#') + 1);
		String mimeTypeConversion = getParameterAsString(PARAMETER_MIMETYPE_CONVERSION);

		// Get the Google Drive file
		File file = client.getFile(this, fileId);

		GoogleDriveMimeTypes mimeTypes = new GoogleDriveMimeTypes(this, mimeTypeConversion);
		// The choice between export and download rests on the file's Drive mime type, not on its
		// name.
		boolean requiresExport = mimeTypes.isGoogleWorkspace(file.getMimeType());

		BufferedFileObject fileObject;
		if (requiresExport) {
			// For manual conversion, the chosen target is registered under the file's own mime
			// type, so the getReadMimeType lookup below returns it; this must come before that
			// lookup.
			if (mimeTypes.isConversionManual()) {
				String newMimeType = getParameterAsString(PARAMETER_MIMETYPE);
				mimeTypes.setManualConvertMap(file.getMimeType(), newMimeType);
			}
			String mimeType = mimeTypes.getReadMimeType(file.getMimeType());
			fileObject = client.exportFile(this, fileId, mimeType);
		} else {
			fileObject = client.downloadFile(this, fileId);
		}

		fileOutputPort.deliver(fileObject);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();


		ParameterTypeRemoteFile parameterTypeRemoteFile = new ParameterTypeRemoteFile(
				PARAMETER_FILE,
				PARAMETER_DESC_FILE,
				new GoogleDriveFileSystemView(this, false)
		);
		parameterTypeRemoteFile.setOptional(false);
		parameterTypeRemoteFile.setExpert(false);
		types.add(parameterTypeRemoteFile);

		// Default index 0 picks the first single-file conversion type; the write operator offers
		// the batch list instead.
		types.add(new ParameterTypeCategory(PARAMETER_MIMETYPE_CONVERSION,
				PARAMETER_DESC_MIMETYPE_CONVERSION,
				GoogleDriveMimeTypes.CONVERSION_TYPES_SINGLE,
				0, true));

		types.add(getParameterTypeMimeType());

		return types;
	}
}
