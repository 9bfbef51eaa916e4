/*
 * Represents a path in Azure Data Lake Storage Gen2 as a RemoteFile, keeping the path string in
 * its own field and deriving name, parent and absoluteness from it with '/' as the separator,
 * whatever the local platform uses. Equality and hashing go only by that stored path and the exact
 * class. Entries built from a FileSystemItem are prefixed with the delimiter and passed true as
 * the directory property.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.gen2;

import com.azure.storage.file.datalake.models.FileSystemItem;
import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.nio.file.Path;

/**
 * File Object for Azure Data Lake Storage Gen2.
 *
 */
public class AzureGen2File extends RemoteFile {

	private static final long serialVersionUID = 377340593157800700L;
	private static char separatorChar = '/';
	private final String path;
	/**
	 * Joins with '/' but avoids a double slash at the root: dir "/" with "a.csv" gives "/a.csv",
	 * while dir "/data" gives "/data/a.csv".
	 */
	private static String resolve(File dir, String filename) {
		if (getDelimiter().equals(dir.getPath())) {
			return getDelimiter() + filename;
		} else {
			return dir.getPath() + getDelimiter() + filename;
		}
	}

	/**
	 * Returns the default separator char for Azure.
	 * @return the delimiter char
	 */
	public static char getDelimiterChar() {
		return separatorChar;
	}
	/**
	 * Returns the default separator for Azure.
	 * @return the delimiter
	 */
	public static String getDelimiter() {
		return getDelimiterChar() + "";
	}

	public AzureGen2File(String pathname) {
		super(pathname);
		this.path = pathname;
	}

	public AzureGen2File(FileSystemItem fsItem) {
		this(getDelimiter() + fsItem.getName(), true);
	}

	public AzureGen2File(File parent, String fileName) {
		this(resolve(parent, fileName));
	}

	public AzureGen2File(String pathname, Boolean directoryProperty) {
		super(pathname, directoryProperty);
		this.path = pathname;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		// Compares path strings only, so the directory property set at construction plays no part
		// in equality.
		return ((AzureGen2File) obj).getPath().equals(getPath());
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public File getParentFile() {
		String parentName = getParent();
		if (parentName == null) {
			return null;
		}
		// The parent path always refers to a folder, so it is built with the directory property
		// true.
		return new AzureGen2File(parentName, true);
	}

	@Override
	public boolean isAbsolute() {
		return path.startsWith(separatorChar + "");
	}

	@Override
	public String getName() {
		// Takes the text after the last '/': "/data/a.csv" gives "a.csv", and a path ending in '/'
		// gives an empty name.
		int index = path.lastIndexOf(separatorChar);
		if (index < 0) {
			return path; // parent == null anyway
		}
		return path.substring(index + 1);
	}

	@Override
	public String getParent() {
		// Takes the text before the last '/': "/data/a.csv" gives "/data", but "/a.csv" and "/"
		// both give the empty string rather than "/".
		int index = path.lastIndexOf(separatorChar);
		if (index < 0) {
			return null;
		}
		return path.substring(0, index);
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return getPath();
	}

	@Override
	public Path toPath() {
		// this is only done for a local file object
		return null;
	}

}
