/*
 * Presents an Amazon S3 connection as a file system for the remote file chooser: bucket names at
 * the root, then the objects under a chosen path. checkFileSystemAvailability must run before the
 * other methods, since it fills the connection field they all read. It also opens and clears the
 * connection, and sets AmazonS3File's static separator to the connection's delimiter, which then
 * applies to every AmazonS3File. Listing errors reach the user as a dialog at most once until a
 * listing succeeds again.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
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

public class AmazonS3FileSystemView extends CloudServiceFileSystemView {

	private boolean errorShown = false;
	private AmazonS3Connection connection;

	public AmazonS3FileSystemView(Operator op) {
		super(op);
	}

	@Override
	public RemoteFile getRootDirectory() {
		return new AmazonS3File(this.connection.getDelimiter(), true);
	}

	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		try {
			List<AmazonS3File> files;
			// A null directory, an empty path or the root path lists buckets; any other path lists
			// the files beneath it.
			if (dir == null || "".equals(getNormalizedPathName(dir))
					|| this.getRootDirectory().getPath().equals(this.getNormalizedPathName(dir))) {
				files = this.connection.getBuckets();
				return files.toArray(new AmazonS3File[files.size()]);
			}
			files = this.connection.getFiles(this.getNormalizedPathName(dir));
			return files.toArray(new AmazonS3File[files.size()]);
		} catch (AmazonClientException e) {
			throw new UserError(this.getOperator(), e, "amazon.connection_failed", e.getMessage());
		}
	}

	@Override
	public boolean parentExists(final String fileName) {
		String resolvedFileName = null;
		try {
			resolvedFileName = this.resolveMacros(fileName);
		} catch (CloudServiceFileSystemView.IllegalArgumentException e) {
			// A macro that cannot be resolved is logged and treated as a missing parent.
			LogService.getRoot().warning(I18N.getErrorMessage("error.base.filesystemview.macro.label", e.getMessage()));
			return false;
		}
		if (resolvedFileName == null || resolvedFileName.equals("")) {
			return false;
		}
		return this.connection.checkIfParentExists(resolvedFileName);

	}

	@Override
	public void checkFileSystemAvailability() throws UserError {
		try {
			this.connection = ConnectionAdapterHandler.getAdapter(this.getOperator(), "connection",
					AmazonS3ConnectionConfigurator.TYPE_ID);
			this.connection.createConnection();
		} catch (ConfigurationException e) {
			throw new UserError(this.getOperator(), e, "amazon.configuration_read");
		} catch (AmazonClientException e) {
			throw new UserError(this.getOperator(), e, "amazon.connection_failed", e.getMessage());
		}
		this.connection.clearCache();
		// The separator is static, so setting it here changes path splitting for all AmazonS3File
		// objects, including ones already created.
		AmazonS3File.setSeparatorChar(this.connection.getDelimiterChar());
	}

	@Override
	public File createFileObject(final File dir, String filename) {
		filename = this.resolveMacrosUnsafe(filename);
		if (dir == null) {
			return new AmazonS3File(filename);
		} else {
			return new AmazonS3File(dir, filename);
		}
	}

	@Override
	public File createFileObject(String path) {
		return new AmazonS3File(this.resolveMacrosUnsafe(path));
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		RemoteFile directory;
		try {
			directory = new AmazonS3File(dir.getPath(), true);
			RemoteFile[] remoteFiles = this.getRemoteFiles(directory);
			// A successful listing re-arms the error dialog.
			this.errorShown = false;
			return remoteFiles;
		} catch (UserError e) {
			if (!this.errorShown) {
				SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
				this.errorShown = true;
			}

		}
		// Failures give an empty listing instead of propagating.
		return new File[0];
	}

	@Override
	public File getParentDirectory(File dir) {
		// The root, or a path with no separator, has no parent directory.
		if (dir == null || dir.equals(this.getRootDirectory()) || dir.getParentFile() == null) {
			return null;
		}
		return new AmazonS3File(dir.getParentFile().getPath(), true);
	}

	@Override
	public String getNormalizedPathName(File file) {
		return file.getPath();
	}
}
