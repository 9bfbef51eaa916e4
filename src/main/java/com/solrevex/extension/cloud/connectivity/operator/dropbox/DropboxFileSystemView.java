/*
 * Lets a file chooser browse Dropbox on behalf of an operator. checkFileSystemAvailability must
 * run first: it fetches the operator's 'connection' adapter, creates the client if absent and
 * clears the listing cache. getRemoteFiles then lists folders through that connection. Chooser
 * paths start at the /Dropbox root, which getNormalizedPathName strips to form the API path.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxException;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.config.ConfigurationException;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

/**
 * File system viewer for Dropbox
 */
public class DropboxFileSystemView extends RemoteFileSystemView {

	private DropboxConnection connection;
	private Operator op;

	/**
	 * Constructor
	 */
	public DropboxFileSystemView(Operator op)
	{
		this.op = op;
	}

	@Override
	public RemoteFile getRootDirectory() {
		return new RemoteFile(DropboxConnection.DROPBOX_FOLDER_NAME, true);
	}

	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		List<RemoteFile> files = null;
		try {
			// This relies on connection having been set by checkFileSystemAvailability; until then
			// the field is null.
			files = connection.getFiles(getNormalizedPathName(dir));
			return files.toArray(new RemoteFile[files.size()]);
		} catch (DbxException e) {
			throw new UserError(op, "cloud.dropbox.connection_failed", e.getMessage());
		}

	}

	@Override
	public String getNormalizedPathName(File file) {
		Path path = file.toPath();
		// The root and /Dropbox itself have at most one name element. The returned separator is
		// mapped to the root listing by DropboxConnection.getFiles.
		if (path.getNameCount() <= 1) {
			return DropboxConnection.DROPBOX_FILE_SEPARATOR;
		} else {
			// Example: /Dropbox/docs/a.txt has the names Dropbox, docs and a.txt, so skipping
			// index 0 yields /docs/a.txt.
			StringBuilder normalizedPathName = new StringBuilder();
			// start from one to skip the Dropbox root folder name
			for (int i = 1; i < path.getNameCount(); i++) {
				normalizedPathName.append(DropboxConnection.DROPBOX_FILE_SEPARATOR);
				normalizedPathName.append(path.getName(i));
			}
			return normalizedPathName.toString();
		}
	}

	@Override
	public void checkFileSystemAvailability() throws UserError {
		try {
			connection = ConnectionAdapterHandler
					.getAdapter(op, "connection", DropboxConnectionConfigurator.TYPE_ID);
			if(!connection.isConnected()) {
				connection.createClient();
			}
		} catch (ConfigurationException e) {
			throw new UserError(op, e, "cloud.dropbox.configuration_error");
		} catch (DbxException e) {
			throw new UserError(op, "cloud.dropbox.connection_failed", e.getMessage());
		}
		// Clearing the cache after each check makes the next listing query Dropbox again instead
		// of returning cached folder contents.
		connection.clearCache();
	}

}
