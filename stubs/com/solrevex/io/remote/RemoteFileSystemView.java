// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.io.remote;

import com.solrevex.operator.UserError;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * A file system view on a remote file system, for the host's remote file chooser: the chooser first
 * calls {@link #checkFileSystemAvailability()}, then starts at {@link #getRootDirectory()}.
 */
public abstract class RemoteFileSystemView extends FileSystemView {

	public abstract RemoteFile getRootDirectory();

	public abstract RemoteFile[] getRemoteFiles(RemoteFile directory) throws UserError;

	/**
	 * Connects to the remote file system.
	 *
	 * @throws UserError
	 * 		if it cannot be reached
	 */
	public void checkFileSystemAvailability() throws UserError {
		// reachable unless a view says otherwise
	}

	public String getNormalizedPathName(File file) {
		return file.getPath();
	}

	public boolean parentExists(String fileName) {
		return true;
	}

	/**
	 * What the chooser shows of a folder: its remote files; none if they cannot be listed.
	 */
	@Override
	public File[] getFiles(File directory, boolean useFileHiding) {
		try {
			return getRemoteFiles(directory instanceof RemoteFile ? (RemoteFile) directory
					: new RemoteFile(directory.getPath(), true));
		} catch (UserError e) {
			return new File[0];
		}
	}

	@Override
	public File createNewFolder(File containingDir) throws IOException {
		throw new IOException("Folders cannot be created on this remote file system");
	}

	@Override
	public File[] getRoots() {
		return new File[]{getRootDirectory()};
	}

	@Override
	public File getHomeDirectory() {
		return getRootDirectory();
	}

	@Override
	public File getDefaultDirectory() {
		return getRootDirectory();
	}

	@Override
	public boolean isRoot(File file) {
		return file != null && file.getPath().equals(getRootDirectory().getPath());
	}

	/**
	 * The folder above a remote file; none above the root.
	 */
	@Override
	public File getParentDirectory(File dir) {
		return dir == null || isRoot(dir) || dir.getParent() == null ? null : new RemoteFile(dir.getParent(), true);
	}

	@Override
	public Boolean isTraversable(File file) {
		return file.isDirectory();
	}

	@Override
	public String getSystemDisplayName(File file) {
		return file.getName().isEmpty() ? file.getPath() : file.getName();
	}

	@Override
	public Icon getSystemIcon(File file) {
		return UIManager.getIcon(file.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
	}
}
