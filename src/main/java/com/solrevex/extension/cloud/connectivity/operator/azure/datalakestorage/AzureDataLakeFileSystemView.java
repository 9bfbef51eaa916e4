/*
 * Lets the remote file chooser browse Azure Data Lake Storage Gen1 through the owning operator's
 * connection. checkFileSystemAvailability has to run first: it resolves the adapter for the
 * "connection" parameter, requests its client, stores it in a field and clears its cache.
 * getRemoteFiles and parentExists read that field. getFiles adapts listing for the chooser and
 * turns failures into an error dialog shown once per directory.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.operator.base.CloudServiceFileSystemView;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AzureDataLakeFileSystemView extends CloudServiceFileSystemView {

    /**
     * Absolute path of the last directory whose listing error was shown. It is reset after any
     * successful listing, so the dialog reappears only when a different directory fails or the
     * same one fails again after a success.
     */
    private String errorShown = null;
    /**
     * Null until checkFileSystemAvailability assigns it.
     */
    private AzureDataLakeConnection connection;

    /**
     * @param op
     *            the {@link Operator} the {@link AzureDataLakeFile} is connected to
     */
    public AzureDataLakeFileSystemView(Operator op) {
        super(op);
    }

    @Override
    public RemoteFile getRootDirectory() {
        return new AzureDataLakeFile(AzureDataLakeFile.getDelimiter(), true);
    }

    @Override
    public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
        try {
            // A null directory lists the root "/".
            RemoteFile dirToList = dir == null ? getRootDirectory() : dir;
            List<AzureDataLakeFile> files = connection.getFiles(getNormalizedPathName(dirToList));
            return files.toArray(new AzureDataLakeFile[0]);
        } catch (IOException e) {
            throw new UserError(getOperator(), e, "azure.datalake.connection_failed", e.getMessage());
        }
    }

    @Override
    public boolean parentExists(String fileName) {
        // Macros are resolved before the check. A resolution failure is logged and treated as a
        // missing parent instead of being thrown.
        try {
            fileName = this.resolveMacros(fileName);
        } catch (CloudServiceFileSystemView.IllegalArgumentException e) {
            LogService.getRoot().warning(I18N.getErrorMessage("error.base.filesystemview.macro.label", e.getMessage()));
            return false;
        }

        if (fileName == null || "".equals(fileName)) {
            return false;
        }

        return connection.checkIfParentExists(fileName);
    }

    @Override
    public void checkFileSystemAvailability() throws UserError {
        try {
            connection = (AzureDataLakeConnection) ConnectionAdapterHandler.getAdapter(getOperator(), "connection", "cloud-azure-datalakestorage");
            connection.getClient();
        } catch (ConfigurationException e) {
            throw new UserError(getOperator(), e, "azure.datalake.configuration_read");
        }
        connection.clearCache();
    }

    /**
     * With a directory, the name is joined using "/" and no doubled delimiter at the root, so dir
     * "/" with "a.csv" gives "/a.csv" and dir "/data" gives "/data/a.csv".
     */
    @Override
    public File createFileObject(File dir, String filename) {
        filename = this.resolveMacrosUnsafe(filename);
        if (dir == null) {
            return new AzureDataLakeFile(filename);
        } else {
            return new AzureDataLakeFile(dir, filename);
        }
    }

    @Override
    public File createFileObject(String path) {
        return new AzureDataLakeFile(resolveMacrosUnsafe(path));
    }

    @Override
    public File[] getFiles(File dir, boolean useFileHiding) {
        LogService.getRoot().finer(String.format("Listing files in directory %s...", dir));

        try {
            // The chooser may pass a plain File, so it is rewrapped as a directory
            // AzureDataLakeFile with the same path before listing.
            RemoteFile directory = new AzureDataLakeFile(dir.getPath(), true);
            RemoteFile[] remoteFiles = getRemoteFiles(directory);
            errorShown = null;
            return remoteFiles;
        } catch (UserError e) {
            // A repeated failure on the same directory, for example "/data" listed twice in a row,
            // shows the dialog only once. Both failures return an empty array.
            if (errorShown == null || !errorShown.equals(dir.getAbsolutePath())) {
                SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
                errorShown = dir.getAbsolutePath();
            }
            return new File[0];
        }
    }

    @Override
    public File getParentDirectory(File dir) {
        // Returning null at the root or for an entry without a parent stops upward navigation.
        if (dir == null || dir.equals(getRootDirectory()) || dir.getParentFile() == null) {
            return null;
        }
        // The parent is rebuilt with the directory flag set, whatever File type getParentFile
        // returned.
        return new AzureDataLakeFile(dir.getParentFile().getPath(), true);
    }

}
