// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.io.remote;

import java.io.File;

/**
 * A file on a remote file system: it is what its listing says it is, not what the local disk has.
 */
public class RemoteFile extends File {

	private static final long serialVersionUID = 1L;

	private boolean directory;
	private long sizeInBytes;
	private long lastModified;

	public RemoteFile(String pathname) {
		this(pathname, false);
	}

	public RemoteFile(String pathname, boolean directory) {
		super(pathname);
		this.directory = directory;
	}

	public void setDirectoryProperty(boolean directory) {
		this.directory = directory;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isFile() {
		return !directory;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public long length() {
		return sizeInBytes;
	}

	@Override
	public boolean setLastModified(long time) {
		this.lastModified = time;
		return true;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}
}
