/*
 * Deletes a Google Drive file or folder picked in a remote file browser, then forwards the
 * through-port inputs to their outputs. doWork runs the superclass work first, opens a read-write
 * scoped client, extracts the Drive id from the browser path and hands it with the fail_if_missing
 * flag to GoogleDriveClient.deleteFile.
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
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Operator to delete a file or folder from Google Drive.
 *
 */
public class GoogleDriveDeleteOperator extends GoogleDriveOperator {

    public static final String PARAMETER_FAIL_IF_MISSING = "fail_if_missing";
    public static final String PARAMETER_DESC_FAIL_IF_MISSING = "Throw an error if the file id is missing";

    private PortPairExtender dummyPorts;

    @Override
    protected void setupPortsBeforeConnectionPort() {
        dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());
        dummyPorts.start();
        getTransformer().addRule(dummyPorts.makePassThroughRule());
    }

    public GoogleDriveDeleteOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {
        super.doWork();

        GoogleServiceConnection connection = getConnection();

        // Deletion needs read-write scope; createConnection's list call surfaces credential or
        // network failures as a UserError before any deletion is tried.
        GoogleDriveClient client = GoogleDriveReadWriteScope.INSTANCE.createClient(connection, GoogleDriveClient.class);
        try {
            client.createConnection();
        } catch (IOException | GeneralSecurityException e) {
            throw new UserError(this, e, "google_drive.create_connection");
        }
        // For example "/GoogleDrive/Old.csv  #xyz9" gives the id "xyz9"; text without '#' is taken
        // whole as the id.
        String fileParam = getParameterAsString("file").trim();
        // the Google Drive ID of the file parameter is after the FILE_ID_SEPARATOR
        String fileId = fileParam.substring(fileParam.lastIndexOf(GoogleDriveClient.HASH) + 1);
        boolean failIfMissing = getParameterAsBoolean(PARAMETER_FAIL_IF_MISSING);

        // deleteFile looks the id up first: with failIfMissing false a 404 is ignored and nothing
        // is deleted, while any other lookup error or a failed delete throws a UserError.
        client.deleteFile(this, fileId, failIfMissing);
        dummyPorts.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterTypeRemoteFile parameterTypeRemoteFile = new ParameterTypeRemoteFile("file",
                "Google Drive file", new GoogleDriveFileSystemView(this, false));
        parameterTypeRemoteFile.setOptional(false);
        parameterTypeRemoteFile.setExpert(false);
        types.add(parameterTypeRemoteFile);
        types.add(new ParameterTypeBoolean(PARAMETER_FAIL_IF_MISSING, PARAMETER_DESC_FAIL_IF_MISSING, true, true));
        return types;
    }

}
