/*
 * Backs the remote file browser for Google Drive parameters, presenting Drive as a tree rooted at
 * "/GoogleDrive". Each listing normalizes the browsed path and asks a cached GoogleDriveClient for
 * its children; the client takes the parent id from the text after the last '#' in that path. The
 * client is built lazily on the first listing and rebuilt whenever availability is checked.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.drive;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.operator.base.CloudServiceFileSystemView;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.config.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.List;

public class GoogleDriveFileSystemView extends CloudServiceFileSystemView {
    /**
     * Passed on as foldersOnly, so listings hold only folders when true.
     */
    private final boolean onlyFolders;
    private Operator op;
    //Save the single instance for when we already have one
    private GoogleDriveClient client;

    public GoogleDriveFileSystemView(Operator op, boolean onlyFolders) {
        super(op);
        this.op = op;
        this.onlyFolders = onlyFolders;
    }

    public RemoteFile getRootDirectory() {
        return new RemoteFile("/GoogleDrive", true);
    }

    public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
        List<RemoteFile> files = getClient(false).getFileAndFolderList(this.op, getNormalizedPathName(dir), onlyFolders);
        return files.toArray(new RemoteFile[files.size()]);
    }

    @Override
    public String getNormalizedPathName(File file) {
        Path path = file.toPath();
        // Zero or one name element means the root, so "/" and "/GoogleDrive" both give
        // "/GoogleDrive"; deeper paths are rebuilt with '/' separators, so "/GoogleDrive/Reports
        // #abc" keeps its id suffix for the client.
        if (path.getNameCount() <= 1) {
            return "/GoogleDrive";
        } else {
            StringBuilder normalizedPathName = new StringBuilder();
            for(int i = 0; i < path.getNameCount(); i++) {
                normalizedPathName.append("/");
                normalizedPathName.append(path.getName(i));
            }
            return normalizedPathName.toString();
        }
    }

    public void checkFileSystemAvailability() throws UserError {
        // Forcing a new client makes the check do a fresh credential lookup and list call instead
        // of trusting a cached client.
        getClient(true);
    }

    public GoogleDriveClient getClient(boolean force) throws UserError {
        if (force || client == null) {
            try {
                // The connection is looked up under the key "connection" with type
                // "google-cloud-storage"; createClientForScope picks read-write scope when its
                // access scopes contain "W", otherwise read scope.
                GoogleServiceConnection connection = ConnectionAdapterHandler.getAdapter(getOperator(), "connection", "google-cloud-storage");
                GoogleDriveClient newClient = GoogleDriveClient.createClientForScope(connection);
                newClient.createConnection();
                // The cached client is replaced only after createConnection succeeds, so a failed
                // attempt leaves any earlier client in place.
                if (force || client == null) {
                    client = newClient;
                }
            } catch (ConfigurationException e) {
                throw new UserError(getOperator(), e, "google_drive.configuration_read");
            } catch (IOException | GeneralSecurityException e) {
                throw new UserError(getOperator(), e, "google.connection_failed", e.getMessage());
            }
        }
        return client;
    }
}
