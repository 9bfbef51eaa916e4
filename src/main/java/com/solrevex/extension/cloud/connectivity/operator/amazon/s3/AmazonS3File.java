package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.nio.file.Path;

/**
 * Remote path whose separator is a static field shared by all instances. Changing it changes how
 * the name and parent of every existing object are split.
 */
public class AmazonS3File extends RemoteFile {

	private static final long serialVersionUID = 2327825145854605244L;
	private static char separatorChar = '/';
	private final String path;

	/**
	 * Avoids a doubled separator under the root. Dir "/" with "a" gives "/a", not "//a", and dir
	 * "/b" with "a" gives "/b/a".
	 */
	private static String resolve(File dir, String filename) {
		if (Character.toString(AmazonS3File.separatorChar).equals(dir.getPath())) {
			return AmazonS3File.separatorChar + filename;
		}
		return dir.getPath() + AmazonS3File.separatorChar + filename;
	}

	public AmazonS3File(String pathname) {
		super(pathname);
		this.path = pathname;
	}

	public AmazonS3File(File parent, String fileName) {
		this(resolve(parent, fileName));
	}

	public AmazonS3File(String pathname, Boolean directoryProperty) {
		super(pathname, directoryProperty);
		this.path = pathname;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the path string, so the directory flag is ignored, while "a"
		// and "a/" differ.
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}

		return ((AmazonS3File) obj).getPath().equals(this.getPath());
	}

	@Override
	public int hashCode() {
		return this.getPath().hashCode();
	}

	@Override
	public File getParentFile() {
		String parentName = this.getParent();
		if (parentName == null) {
			return null;
		}
		// The parent is always flagged as a directory.
		return new AmazonS3File(parentName, true);

	}

	/**
	 * This implementation returns <code>true</code> if the pathname of the file object starts with
	 * the separator character of the Amazon S3 API otherwise, <code>false</code> is returned.
	 */
	@Override
	public boolean isAbsolute() {
		return path.startsWith(AmazonS3File.separatorChar + "");
	}

	/**
	 * Returns the name denoted by this File object. This is just the last name in the pathname's
	 * name sequence.
	 */
	@Override
	public String getName() {
		int index = path.lastIndexOf(AmazonS3File.separatorChar);
		if (index < 0) {
			return path;
		}
		return path.substring(index + 1);
	}

	/**
	 * Returns the pathname string of this File object's parent, or null if this pathname does not
	 * name a parent directory.
	 */
	@Override
	public String getParent() {
		// Example with "/" as separator: "/b/a" gives "/b", "/a" gives "" (empty, not null), and
		// "a" gives null.
		int index = path.lastIndexOf(AmazonS3File.separatorChar);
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
		// Always null, so this object cannot be turned into a local Path.
		return null;
	}

	public static char getSeparatorChar() {
		return separatorChar;
	}

	public static void setSeparatorChar(char separatorChar) {
		AmazonS3File.separatorChar = separatorChar;
	}
}
