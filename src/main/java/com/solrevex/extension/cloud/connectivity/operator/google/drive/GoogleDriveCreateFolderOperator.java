/*
 * Creates a folder in Google Drive under a parent picked in a remote file browser and publishes
 * the new folder's id as a process macro. doWork opens a read-write scoped client, resolves the
 * parent id from the browser path, creates the folder, then forwards the through-port inputs to
 * their outputs.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.drive;

import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.drive.scope.GoogleDriveReadWriteScope;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * Operator to create a new folder in Google Drive
 *
 */
public class GoogleDriveCreateFolderOperator extends GoogleDriveOperator {

    private static final String PARAMETER_PARENT_FOLDER = "parent_folder";
    private static final String PARAMETER_DESC_PARENT_FOLDER = "Parent folder name in Google Drive";
    /**
     * Macro name used when file_id_macro yields null; it is also the default handed to
     * getParameterTypeFileIdMacro.
     */
    private static final String DEFAULT_VAL_FILE_ID_MACRO = "new_folder_id";

    private PortPairExtender dummyPorts;

    @Override
    protected void setupPortsBeforeConnectionPort() {
        // Through ports let the operator sit inside a chain, and the pass-through rule lets the
        // transformer carry each input's metadata to the matching output.
        dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());
        dummyPorts.start();
        getTransformer().addRule(dummyPorts.makePassThroughRule());
    }

    public GoogleDriveCreateFolderOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {
        GoogleServiceConnection connection = getConnection();
        // Read-write scope is always used because creating a folder writes; createConnection also
        // runs a file list call, so bad credentials or network trouble fail here as a UserError
        // before anything is created.
        GoogleDriveClient client = GoogleDriveReadWriteScope.INSTANCE.createClient(connection, GoogleDriveClient.class);
        try {
            client.createConnection();
        } catch (IOException | GeneralSecurityException e) {
            throw new UserError(this, e, "google_drive.create_connection");
        }
        // Browser paths end with the Drive id after "  #", so "/GoogleDrive/Reports  #abc123"
        // yields "abc123"; the bare root path "/GoogleDrive" carries no id, so the root folder is
        // fetched to get one. A value with no '#' gives lastIndexOf -1 and is used whole.
        String folderParam = getParameterAsString(PARAMETER_PARENT_FOLDER).trim();
        // the value of the PARAMETER_PARENT_FOLDER (Google Drive ID) is after the FILE_ID_SEPARATOR
        String parentFolderId = "/GoogleDrive".equals(folderParam) ? client.getRootFolder(this).getId()
                : folderParam.substring(folderParam.lastIndexOf(GoogleDriveClient.HASH) + 1);
        String folderName = getParameterAsString("folder_name");
        String fileIdMacro = getParameterAsString("file_id_macro");

        String newFolderId = client.createFolder(this, parentFolderId, folderName);
        // A null macro name falls back to new_folder_id so the new id is still published for later
        // operators.
        if (fileIdMacro != null) {
            this.getProcess().getMacroHandler().addMacro(fileIdMacro, newFolderId);
        } else {
            this.getProcess().getMacroHandler().addMacro(DEFAULT_VAL_FILE_ID_MACRO, newFolderId);
        }
        dummyPorts.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString("folder_name", "Folder name in Google Drive", false, false));
        ParameterTypeRemoteFile parameterTypeRemoteFile = new ParameterTypeRemoteFile(PARAMETER_PARENT_FOLDER,
                PARAMETER_DESC_PARENT_FOLDER, new GoogleDriveFileSystemView(this, true));
        // The view built above lists folders only, while this mode still lets either a file or a
        // directory entry be selected.
        parameterTypeRemoteFile.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        parameterTypeRemoteFile.setOptional(false);
        parameterTypeRemoteFile.setExpert(false);
        types.add(parameterTypeRemoteFile);
        types.add(getParameterTypeFileIdMacro(DEFAULT_VAL_FILE_ID_MACRO));
        return types;
    }
}
