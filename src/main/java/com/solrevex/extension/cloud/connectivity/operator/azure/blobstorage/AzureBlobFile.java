package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.nio.file.Path;

/**
 * File object for {@link AzureBlobConnection} files.
 *
 */
public class AzureBlobFile extends RemoteFile {


	private static final long serialVersionUID = -9028419769586307761L;

	/** Separator char used to separate folders in the path, which is unix style <code>/</code> by default. */
	private static char separatorChar = '/';

	/** The path of this file */
	private final String path;

	/**
	 * Resolve file from dir and filename
	 *
	 * @param dir
	 *            the parent
	 * @param filename
	 *            the name of this file
	 * @return the unified file path
	 */
	private static String resolve(File dir, String filename) {
		if (Character.toString(separatorChar).equals(dir.getPath())) {
			return separatorChar + filename;
		}
		return dir.getPath() + separatorChar + filename;
	}


	/**
	 * {@inheritDoc}
	 *
	 * @param pathname
	 *            the path name
	 */
	public AzureBlobFile(String pathname) {
		super(pathname);
		this.path = pathname;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param parent
	 *            the parent
	 * @param fileName
	 *            the name of this file
	 */
	public AzureBlobFile(File parent, String fileName) {
		this(resolve(parent, fileName));
	}

	/**
	 * {@inheritDoc} This creates an instance for a specific {@code path} and specifies, if that path addresses a
	 * directory or a file.
	 *
	 * @param pathname
	 *            the path name
	 * @param isDirectory
	 *            {@code true} if and only if this {@code AzureBlobFile} points to a folder
	 */
	public AzureBlobFile(String pathname, Boolean isDirectory) {
		super(pathname, isDirectory);
		this.path = pathname;
	}

	/**
	 * {@inheritDoc}
	 *
	 * The files are the same if the path is the same. It does not compare the content.
	 *
	 * @param obj
	 *            the object to compare with this instance
	 * @return {@code true} if the specified object is an instance of {@code AzureBlobFile} and is referencing the same
	 *         file
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		return ((AzureBlobFile) obj).getPath().equals(this.getPath());
	}

	@Override
	public File getParentFile() {
		String parentName = getParent();
		if (parentName == null) {
			return null;
		}
		return new AzureBlobFile(parentName, true);
	}

	@Override
	public boolean isAbsolute() {
		return path.startsWith(separatorChar + "");
	}

	@Override
	public String getName() {
		int index = path.lastIndexOf(separatorChar);
		if (index < 0) {
			return path;
		}
		return path.substring(index + 1);
	}

	@Override
	public String getParent() {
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
		return null;
	}

	/**
	 * @return the separatorChar
	 */
	public static char getSeparatorChar() {
		return separatorChar;
	}

	/**
	 * @param separatorChar
	 *            the separatorChar to set
	 */
	public static void setSeparatorChar(char separatorChar) {
		AzureBlobFile.separatorChar = separatorChar;
	}

}
