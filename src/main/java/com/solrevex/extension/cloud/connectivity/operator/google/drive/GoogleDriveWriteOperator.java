/*
 * Uploads the file object from the "file" input port to a Google Drive folder and passes the same
 * object on. doWork checks the connection type, opens a read-write Drive client, and resolves the
 * target folder and file name. It then either overwrites an existing file or creates a new one, as
 * a plain upload or as an import with a mime type chosen by the conversion setting. The resulting
 * Drive file ID is stored in a process macro.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.drive;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.drive.scope.GoogleDriveReadWriteScope;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.tools.I18N;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.swing.JFileChooser;

import org.apache.commons.io.FilenameUtils;

/**
 * The Google Drive File writer Operator implementation
 */
public class GoogleDriveWriteOperator extends GoogleDriveOperator {

	/**
	 * Fallback macro name used when the macro parameter has no value; it equals the default passed
	 * to getParameterTypeFileIdMacro below.
	 */
	private static final String DEFAULT_VAL_FILE_ID_MACRO = "new_file_id";

	private static final String PARAMETER_USE_ORIGINAL_NAME = "use_original_name";
	private static final String PARAMETER_DESC_USE_ORIGINAL_NAME = "If checked, the original file name will be used as the file name in Google Drive";

	private static final String PARAMETER_NEW_NAME = "file_name";
	private static final String PARAMETER_DESC_NEW_NAME = "Write the file to Google Drive with this name. Alternatively, use the input file's name by setting use_original_name to true.";

	private static final String PARAMETER_OVERWRITE = "overwrite";
	private static final String PARAMETER_DESC_OVERWRITE = "If this option is enabled, an existing file with the same name will be overwritten.";


	private InputPort fileInputPort;
	private OutputPort fileOutputPort;

	/**
	 * Creates input and output ports.
	 */
	@Override
	protected void setupPortsBeforeConnectionPort() {
		fileInputPort = getInputPorts().createPort("file", FileObject.class);
		fileOutputPort = getOutputPorts().createPort("file");
		getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
		// create process setup rule for selection of connection
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	public GoogleDriveWriteOperator(OperatorDescription description) {
		super(description);

	}

	@Override
	public void doWork() throws OperatorException {

		super.doWork();

		// Get connection
		GoogleServiceConnection connection = getConnection();

		// Unlike the read operator, the client here is always built for the read-write scope.
		GoogleDriveClient client = GoogleDriveReadWriteScope.INSTANCE.createClient(connection, GoogleDriveClient.class);
		try {
			client.createConnection();
		} catch (IOException | GeneralSecurityException e) {
			throw new UserError(this, e, "google_drive.create_connection");
		}

		File file = fileInputPort.getData(FileObject.class).getFile();

		String folderParam = getParameterAsString(PARAMETER_FOLDER).trim();
		// The value "/GoogleDrive" stands for the drive root, whose ID has to be looked up; any
		// other value is cut after its last '#', so "Projects#f42" gives "f42".
		String folderId = "/GoogleDrive".equals(folderParam) ? client.getRootFolder(this).getId()
				: folderParam.substring(folderParam.lastIndexOf('#') + 1);
		String fileIdMacro = getParameterAsString(PARAMETER_FILE_ID_MACRO);

		String mimeTypeConversion = getParameterAsString(PARAMETER_MIMETYPE_CONVERSION);
		boolean overwrite = getParameterAsBoolean(PARAMETER_OVERWRITE);

		String fileId = null;

		GoogleDriveMimeTypes mimeTypes = new GoogleDriveMimeTypes(this, mimeTypeConversion);
		String fileName = getParameterAsBoolean(PARAMETER_USE_ORIGINAL_NAME) ? file.getName() : getParameterAsString(PARAMETER_NEW_NAME);
		// FilenameUtils.getExtension returns "" when there is no extension, so "data.csv" gives
		// ".csv" and "README" gives "."; this string is the key for the write mime type lookup.
		String fileExtension = "." + FilenameUtils.getExtension(fileName);

		if (overwrite){
			// A null result means no file was overwritten; the conversion settings below are
			// applied only when a new file is created.
			fileId = client.overwriteFile(this, folderId, file, fileName);
		}

		// no existing file was overwritten, so create a new one
		if (fileId == null) {
			if (mimeTypes.isConversionNone()) {
				fileId = client.uploadFile(this, file, fileName, folderId);
			} else {
				if (mimeTypes.isConversionManual()) {
					String mimeType = getParameterAsString(PARAMETER_MIMETYPE);
					// For manual conversion, the chosen type is registered under the file
					// extension (the read operator keys it by source mime type); this must come
					// before getWriteMimeType.
					mimeTypes.setManualConvertMap(fileExtension, mimeType);
				}
				fileId = client.importFile(this, file, fileName, folderId, mimeTypes.getWriteMimeType(fileExtension));
			}
		}

		// When the macro parameter is unset, the ID is stored under "new_file_id" instead.
		if (fileIdMacro != null) {
			getProcess().getMacroHandler().addMacro(fileIdMacro, fileId);
		} else {
			getProcess().getMacroHandler().addMacro(DEFAULT_VAL_FILE_ID_MACRO, fileId);
		}

		// Deliver FileObject
		fileOutputPort.deliver(fileInputPort.getData(FileObject.class));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type;

		// File
		type = new ParameterTypeString(PARAMETER_NEW_NAME, PARAMETER_DESC_NEW_NAME, false,false);
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_USE_ORIGINAL_NAME, PARAMETER_DESC_USE_ORIGINAL_NAME, false, false));
		// type still refers to the file_name parameter here, so the dependency is placed on
		// file_name even though the boolean was added after it.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_ORIGINAL_NAME, true, false));

		// Folder
		ParameterTypeRemoteFile parameterTypeRemoteFile = new ParameterTypeRemoteFile(
				PARAMETER_FOLDER,
				PARAMETER_DESC_FOLDER,
				new GoogleDriveFileSystemView(this, true)
		);
		parameterTypeRemoteFile.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		parameterTypeRemoteFile.setOptional(false);
		parameterTypeRemoteFile.setExpert(false);
		types.add(parameterTypeRemoteFile);

		// Default index 1 selects the second batch conversion type, unlike the read operator's
		// default of 0.
		types.add(new ParameterTypeCategory(PARAMETER_MIMETYPE_CONVERSION,
				PARAMETER_DESC_MIMETYPE_CONVERSION,
				GoogleDriveMimeTypes.CONVERSION_TYPES_BATCH,
				1, true));

		// Built here rather than with getParameterTypeMimeType because uploads choose from
		// availableMimeTypes, not from the export options.
		type = new ParameterTypeStringCategory(PARAMETER_MIMETYPE,
				PARAMETER_DESC_MIMETYPE,
				GoogleDriveMimeTypes.availableMimeTypes());
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_MIMETYPE_CONVERSION, true, "manual"));
		types.add(type);

		types.add(
				getParameterTypeFileIdMacro("new_file_id"));
		// Defaults to true; the description text is used as the lookup key in the GUI resource
		// bundle.
		type = new ParameterTypeBoolean(PARAMETER_OVERWRITE,
				I18N.getMessage(I18N.getGUIBundle(), PARAMETER_DESC_OVERWRITE),
				true);
		types.add(type);


		return types;
	}
}
