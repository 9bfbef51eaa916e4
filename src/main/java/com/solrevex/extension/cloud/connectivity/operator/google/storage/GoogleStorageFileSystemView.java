/*
 * Lets a file chooser browse Google Cloud Storage through a GoogleStorageClient.
 * checkFileSystemAvailability must run first: it fetches the connection adapter, creates and
 * connects the client, and clears its cache. Listing and parent checks then delegate to that
 * client. The root and empty paths list buckets, and deeper paths list objects. A listing failure
 * shows one dialog until a listing succeeds again.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.google.cloud.storage.StorageException;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.operator.base.CloudServiceFileSystemView;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;

import java.io.File;
import java.util.List;

/**
 * A filesystem view for Google Storage. This class implements the {@code CloudServiceFileSystemView}. It lists all
 * files and folders located in the Google Storage.
 *
 */
public class GoogleStorageFileSystemView extends CloudServiceFileSystemView {

    /**
     * This is set after the first failed listing dialog and reset by a successful listing, so
     * repeated refreshes of a broken folder show one error.
     */
    private boolean errorShown = false;

    /**
     * This is assigned only in checkFileSystemAvailability, which must therefore run before any
     * listing or parent check.
     */
    private GoogleStorageClient client;

    /**
     * Constructor for {@code GoogleStorageFileSystemView}.
     *
     * @param op
     *            the operator for which the filesystem correspond to google storage.
     */
    public GoogleStorageFileSystemView(Operator op) {
        super(op);
    }

    @Override
    public RemoteFile getRootDirectory() {
        return new GoogleStorageFile(GoogleStorageFile.getDelimiter(), true);
    }

    @Override
    public RemoteFile[] getRemoteFiles(RemoteFile file) throws UserError {
        try {
            List<GoogleStorageFile> files;
            // Three cases go to the bucket list: no file, an empty normalized path, or the root
            // "/".
            if (file == null || "".equals(getNormalizedPathName(file))
                    || getRootDirectory().getPath().equals(getNormalizedPathName(file))) {
                files = client.getBuckets();
            } else {
                // A path such as "/b/data" lists the objects under "data/" in bucket "b". If the
                // same folder was asked for last, the cached list is reused.
                files = client.getFiles(getNormalizedPathName(file));
            }
            return files.toArray(new GoogleStorageFile[0]);
        } catch (StorageException e) {
            throw new UserError(getOperator(), e, "google.storage_exception_list", file, e.getMessage());
        }
    }

    @Override
    public boolean parentExists(String fileName) {
        try {
            // An unresolvable macro is logged and reported as having no parent, instead of
            // throwing.
            fileName = resolveMacros(fileName);
        } catch (CloudServiceFileSystemView.IllegalArgumentException e) {
            LogService.getRoot().warning(I18N.getErrorMessage("error.base.filesystemview.macro.label", e.getMessage()));
            return false;
        }
        if (fileName == null || "".equals(fileName)) {
            return false;
        }
        // For "/b" this is false, for "/b/x" the bucket's existence decides, and for "/b/dir/x"
        // the object "dir/" must exist.
        return client.checkIfParentExists(fileName);
    }

    @Override
    public void checkFileSystemAvailability() throws UserError {
        try {
            GoogleServiceConnection connection = ConnectionAdapterHandler.getAdapter(
                    getOperator(), "connection", "google-cloud-storage");
            client = GoogleStorageService.INSTANCE.createClient(connection, GoogleStorageClient.class);
            client.createConnection();
        } catch (ConfigurationException e) {
            throw new UserError(getOperator(), e, "google.configuration_read");
        } catch (StorageException e) {
            throw new UserError(getOperator(), e, "google.connection_failed", e.getMessage());
        }

        client.clearCache();
    }

    @Override
    public File createFileObject(File file, String filename) {
        // resolve macros contained in the file name
        filename = resolveMacrosUnsafe(filename);
        if (file == null) {
            return new GoogleStorageFile(filename);
        } else {
            // The name is joined with "/": parent "/" and "b" give "/b", and parent "/b" and "x"
            // give "/b/x".
            return new GoogleStorageFile(file, filename);
        }
    }

    @Override
    public File createFileObject(String filename) {
        return new GoogleStorageFile(resolveMacrosUnsafe(filename));
    }

    @Override
    public File[] getFiles(File directory, boolean includeDirs) {
        LogService.getRoot().finer("Listing files in directory " + directory + "...");
        try {
            // Marking the path as a directory lets getRemoteFiles route it to bucket or object
            // listing.
            RemoteFile folder = new GoogleStorageFile(directory.getPath(), true);
            RemoteFile[] remoteFiles = getRemoteFiles(folder);
            errorShown = false;
            return remoteFiles;
        } catch (UserError e) {
            if (!errorShown) {
                SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
                errorShown = true;
            }
            // An empty array makes the chooser show an empty folder instead of failing.
            return new File[]{};
        }
    }

    @Override
    public File getParentDirectory(File file) {
        // getParentFile is null only for a path without "/", so navigation stops there and at the
        // root.
        if (file == null || file.equals(getRootDirectory()) || file.getParentFile() == null) {
            return null;
        }
        // For "/b/x" the parent is "/b". For "/b" it is the empty path, which getRemoteFiles also
        // lists as the buckets.
        return new GoogleStorageFile(file.getParentFile().getPath(), true);
    }
}
