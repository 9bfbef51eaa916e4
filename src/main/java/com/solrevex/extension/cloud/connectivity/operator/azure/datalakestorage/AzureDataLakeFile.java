package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.nio.file.Path;

public class AzureDataLakeFile extends RemoteFile {

    private static final long serialVersionUID = -9028419329586307761L;
    private static char separatorChar = '/';
    private final String path;

    /**
     * Resolves the child file in the parent. Will not add an additional delimiter if the parent is the root.
     *
     * @param dir
     *            the parent directory
     * @param filename
     *            the filename to append to the path
     * @return full path to resolve
     */
    private static String resolve(File dir, String filename) {
        if (getDelimiter().equals(dir.getPath())) {
            return getDelimiter() + filename;
        }
        return dir.getPath() + getDelimiter() + filename;
    }

    /**
     * @return the delimiter character for file paths
     */
    public static char getDelimiterChar() {
        return separatorChar;
    }

    /**
     * @return the delimiter as string for file paths
     */
    public static String getDelimiter() {
        return "" + getDelimiterChar();
    }

    /**
     * Creates a file, directory, or link with its paths.
     *
     * @param pathname
     *            the path
     */
    public AzureDataLakeFile(String pathname) {
        super(pathname);
        this.path = pathname;
    }

    /**
     * Creates a file, directory, or link with its paths.
     *
     * @param parent
     *            the parent
     * @param fileName
     *            the filename to append
     */
    public AzureDataLakeFile(File parent, String fileName) {
        this(resolve(parent, fileName));
    }

    public AzureDataLakeFile(String pathname, Boolean directoryProperty) {
        super(pathname, directoryProperty);
        this.path = pathname;

    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass() == this.getClass()) {
            return ((AzureDataLakeFile) obj).getPath().equals(this.getPath());
        }
        return false;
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
        } else {
            // the parent of an entry directly under the root is the root
            return new AzureDataLakeFile(parentName.isEmpty() && path.length() > 1 ? getDelimiter() : parentName, true);
        }
    }

    @Override
    public boolean isAbsolute() {
        return path.startsWith("" + separatorChar);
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
        // not implemented
        return null;
    }
}
