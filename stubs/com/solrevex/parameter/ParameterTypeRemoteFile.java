// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

import com.solrevex.io.remote.RemoteFileSystemView;

/**
 * A path on a remote file system, chosen through its file system view.
 */
public class ParameterTypeRemoteFile extends ParameterTypeString {

	private final RemoteFileSystemView fileSystemView;
	private int fileSelectionMode;

	public ParameterTypeRemoteFile(String key, String description, RemoteFileSystemView fileSystemView) {
		super(key, description, true);
		this.fileSystemView = fileSystemView;
	}

	public RemoteFileSystemView getFileSystemView() {
		return fileSystemView;
	}

	/**
	 * @param mode
	 * 		a JFileChooser selection mode
	 */
	public void setFileSelectionMode(int mode) {
		this.fileSelectionMode = mode;
	}

	public int getFileSelectionMode() {
		return fileSelectionMode;
	}
}
