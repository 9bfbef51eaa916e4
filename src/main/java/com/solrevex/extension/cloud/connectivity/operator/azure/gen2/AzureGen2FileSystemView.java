/*
 * Backs the remote file chooser for Gen2 path parameters by listing folders through an
 * AzureGen2Connection taken from the operator's "connection" parameter. The connection field is
 * assigned only in checkFileSystemAvailability, and getRemoteFiles and parentExists dereference
 * it, so that check has to run first. getFiles turns listing failures into an empty array and
 * shows an error dialog at most once per failing folder, remembered in errorShown.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.gen2;

import com.azure.storage.file.datalake.models.DataLakeStorageException;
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
import java.util.List;

/**
 * Provides access to Azure File System
 */
public class AzureGen2FileSystemView extends CloudServiceFileSystemView {

	/**
	 * Path of the folder for which an error message was last shown
	 */
	private String errorShown = null;
	private AzureGen2Connection connection;

	/**
	 * Default constructor for operator.
	 *
	 * @param op the calling operator
	 */
	public AzureGen2FileSystemView(Operator op) {
		super(op);
	}

	@Override
	public RemoteFile getRootDirectory() {
		return new AzureGen2File(AzureGen2File.getDelimiter(), true);
	}

	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		// A null directory means listing the root "/".
		RemoteFile dirToList = dir != null ? dir : getRootDirectory();
		List<AzureGen2File> files = connection.getFiles(getNormalizedPathName(dirToList));
		return files.toArray(new AzureGen2File[]{});
	}

	@Override
	public boolean parentExists(String fileName) {
		try {
			// A macro that cannot be resolved is logged and reported as a missing parent instead
			// of propagating.
			fileName = resolveMacros(fileName);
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
			// Fetching the client right after the adapter makes configuration problems surface
			// here, before any listing.
			this.connection = (AzureGen2Connection) ConnectionAdapterHandler.getAdapter(getOperator(), "connection", "cloud-azure-gen2");
			connection.getClient();
		} catch (ConfigurationException e) {
			throw new UserError(getOperator(), e, "azure.gen2.configuration_read");
		}
		// also remove any previously cached files
		connection.clearCache();
	}

	@Override
	public File createFileObject(File dir, String filename) {
		// With no directory the resolved filename is taken as the whole path; otherwise it is
		// joined to the directory with '/'.
		filename = resolveMacrosUnsafe(filename);
		if (dir == null) {
			return new AzureGen2File(filename);
		}
		return new AzureGen2File(dir, filename);
	}

	@Override
	public File createFileObject(String path) {
		return new AzureGen2File(resolveMacrosUnsafe(path));
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		// dir is of type AzureGen2File

		if ("".equals(dir.getPath())) { // NOSONAR must be empty string to avoid NPE
			dir = new AzureGen2File("/");
		}

		LogService.getRoot().finer(String.format("Listing files in directory %s...", dir));
		RemoteFile[] files;
		try {
			// Re-wraps the path with the directory property true, so the listing treats it as a
			// folder even if the chooser passed a plain file object.
			RemoteFile directory = new AzureGen2File(dir.getPath(), true);
			files = getRemoteFiles(directory);
			errorShown = null; // reset
			return files;
		} catch (UserError | DataLakeStorageException e) {
			// catch error, store error message and display error message only once for a specific folder
			if (errorShown == null || !errorShown.equals(dir.getAbsolutePath())) {
				SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
				errorShown = dir.getAbsolutePath();
			}
			return new File[0];
		}

	}

	@Override
	public File getParentDirectory(File dir) {
		// The root, and any file without a '/' in its path, yields null, so upward navigation
		// stops there.
		if (dir != null && !dir.equals(getRootDirectory()) && dir.getParentFile() != null) {
			return new AzureGen2File(dir.getParentFile().getPath(), true);
		}
		return null;
	}
}
