/*
 * Backs a remote file browser dialog over Azure Blob Storage by turning directory requests into
 * AzureBlobConnection listings: the root or an empty path lists the containers, and any other path
 * lists that folder. checkFileSystemAvailability must run before the other methods, because it
 * looks up the connection from the operator's "connection" parameter and assigns it. It also
 * checks that a client can be built, clears the listing caches and sets the AzureBlobFile
 * separator to the connection's delimiter. Listing errors become UserErrors, and the Swing-facing
 * getFiles shows a single dialog for them until a listing succeeds again.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.microsoft.azure.storage.StorageException;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.operator.base.CloudServiceFileSystemView;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.WrapperOperatorRuntimeException;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;

import java.io.File;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The AzureBlobFileSystemView provides a simple FileSystemView to create a remote file browser dialog in the Azure Blob Storage.
 */
public class AzureBlobFileSystemView extends CloudServiceFileSystemView {

    private static final String AZURE_BLOBSTORAGE_CONNECTION_FAILED = "azure.blobstorage.connection_failed";

    /**
     * Set after an error dialog and reset by the next successful listing, so a failing folder does
     * not raise a dialog on every refresh.
     */
    private boolean errorShown = false;

    private AzureBlobConnection connection;

    public AzureBlobFileSystemView(Operator op) {
        super(op);
    }

    @Override
    public RemoteFile getRootDirectory() {
        return new AzureBlobFile(connection.getDelimiter(), true);
    }

    @Override
    public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
        try {
            // An empty path comes from the parent of a top-level entry (/cont has the parent ""),
            // so both it and "/" list the containers.
            if (dir == null || "".equals(this.getNormalizedPathName(dir)) ||
                    this.getRootDirectory().getPath().equals(this.getNormalizedPathName(dir))) {
                List<AzureBlobFile> files = connection.getContainers();
                return files.toArray(new AzureBlobFile[0]);
            } else {
                List<AzureBlobFile> files = connection.getFiles(this.getNormalizedPathName(dir));
                return files.toArray(new AzureBlobFile[0]);
            }
        } catch (StorageException | URISyntaxException | InvalidKeyException | NoSuchElementException e) {
            throw new UserError(getOperator(), e, AZURE_BLOBSTORAGE_CONNECTION_FAILED, new Object[]{e.getMessage()});
        }
    }

    @Override
    public boolean parentExists(String fileName) {
        try{
            fileName = resolveMacros(fileName);
        }catch (CloudServiceFileSystemView.IllegalArgumentException e){
            LogService.getRoot().warning(I18N.getErrorMessage("error.base.filesystemview.macro.label", e.getMessage()));
            return false;
        }

        if (fileName != null && !fileName.equals("")) {
            try {
                return connection.checkIfParentExists(fileName);
            } catch (InvalidKeyException e) {
                // The method cannot throw checked exceptions, so a bad account key is wrapped in a
                // runtime exception that carries the UserError.
                throw new WrapperOperatorRuntimeException(
                        new UserError(getOperator(), e, AZURE_BLOBSTORAGE_CONNECTION_FAILED, new Object[]{e.getMessage()}));
            }
        }
        return false;
    }

    @Override
    public void checkFileSystemAvailability() throws UserError {
        try {
            connection = (AzureBlobConnection) ConnectionAdapterHandler.getAdapter(getOperator(), "connection", "cloud-azure-blobstorage");
            // check connection
            connection.getClient();
        } catch (ConfigurationException e) {
            throw new UserError(getOperator(), e,"azure.blobstorage.configuration_read");
        } catch (URISyntaxException | InvalidKeyException e) {
            throw new UserError(getOperator(), e, AZURE_BLOBSTORAGE_CONNECTION_FAILED, new Object[]{e.getMessage()});
        }
        // Listings cached from an earlier use are dropped, so the browser shows the current remote
        // state.
        connection.clearCache();
        AzureBlobFile.setSeparatorChar(connection.getDelimiterChar());
    }

    @Override
    public File createFileObject(File dir, String filename) {
        filename = resolveMacrosUnsafe(filename);
        if (dir == null) {
            return new AzureBlobFile(filename);
        } else {
            // resolve joins the parent path and the name with the separator; a root dir of / gives
            // /name rather than //name.
            return new AzureBlobFile(dir, filename);
        }
    }

    @Override
    public File createFileObject(String path) {
        return new AzureBlobFile(this.resolveMacrosUnsafe(path));
    }

    @Override
    public File[] getFiles(File dir, boolean useFileHiding) {
        try {
            // the root dir "/" and an empty path list all containers
            RemoteFile directory = new AzureBlobFile(dir.getPath(), true);
            RemoteFile[] remoteFiles = this.getRemoteFiles(directory);
            errorShown = false;
            return remoteFiles;
        } catch (UserError e) {
            if (!errorShown) {
                SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
                errorShown = true;
            }
            return new File[0];
        }
    }

    @Override
    public File getParentDirectory(File dir) {
        // The root has no parent. For /cont/dir the parent is /cont, and for /cont it is the empty
        // path, which the listing treats as the root.
        if (dir != null && !dir.equals(getRootDirectory())) {
            if (dir.getParentFile() != null) {
                return new AzureBlobFile(dir.getParentFile().getPath(), true);
            }
        }
        return null;
    }

    @Override
    public String getNormalizedPathName(File file) {
        return file.getPath();
    }

}
