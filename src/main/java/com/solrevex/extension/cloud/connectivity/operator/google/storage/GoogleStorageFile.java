package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.nio.file.Path;

/**
 * A remote file representing Cloud objects
 *
 */
public class GoogleStorageFile extends RemoteFile {
    private static final long serialVersionUID = 2810187055979604542L;

    private static final char DELIMITER_CHAR = '/';


    private final String path;

    private static String resolve(File dir, String filename) {
        if (getDelimiter().equals(dir.getPath())) {
            return getDelimiter() + filename;
        } else {
            return dir.getPath() + getDelimiter() + filename;
        }
    }


    /**
     * Returns the delimiter used to separate folders and files in Google Storage as a char.
     */
    public static char getDelimiterChar() {
        return DELIMITER_CHAR;
    }

    /**
     * Returns the delimiter used to separate folders and files in Google Storage as a String.
     *
     * @see #getDelimiterChar()
     */
    public static String getDelimiter() {
        return getDelimiterChar() + "";
    }

    public GoogleStorageFile(String pathname) {
        super(pathname);
        this.path = pathname;
    }

    public GoogleStorageFile(File parent, String fileName) {
        this(resolve(parent, fileName));
    }

    public GoogleStorageFile(String pathname, Boolean directoryProperty) {
        super(pathname, directoryProperty);
        this.path = pathname;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass() == getClass()) {
            return ((GoogleStorageFile) obj).getPath().equals(getPath());
        } else {
            return false;
        }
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
            return new GoogleStorageFile(parentName, true);
        }
    }

    @Override
    public boolean isAbsolute() {
        return path.startsWith(getDelimiter());
    }

    @Override
    public String getName() {
        int index = path.lastIndexOf(getDelimiter());
        if (index < 0) {
            return path;
        } else {
            return path.substring(index + 1);
        }
    }

    @Override
    public String getParent() {
        int index = path.lastIndexOf(getDelimiter());
        if (index < 0) {
            return null;
        } else {
            return path.substring(0, index);
        }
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
     * Extracts the bucket name out of a path. The path <em>must</em> include the delimiters!
     *
     * @param path
     *      The path to evaluate
     * @return the extracted bucket name
     */
    public static String getBucketName(String path) {
        String bucketName;
        if (path.startsWith(getDelimiter())) {
            // remove leading / to retrieve bucket
            path = path.substring(1);
        }
        int index = path.indexOf(getDelimiter());
        if (index > 0) {
            bucketName = path.substring(0, index);
        } else {
            bucketName = path;
        }
        return bucketName;
    }

    /**
     * Extracts the bucket name out of a path. The path <em>must</em> include the delimiters!
     *
     * @return the extracted bucket name
     */
    public String getBucketName() {
        return GoogleStorageFile.getBucketName(getPath());
    }

    /**
     * Extracts the file name (without bucket) out of a path. The path <em>must</em> include the delimiters!
     *
     * @param path
     *      The path to evaluate
     * @return the extracted file name
     */
    public static String getFileName(String path) {
        if (path.startsWith(getDelimiter())) {
            // remove leading / to retrieve bucket
            path = path.substring(1);
        }
        String subfolder;
        // extract the file name
        int index = path.indexOf(getDelimiter());
        if (index > 0) {
            subfolder = path.substring(path.indexOf(getDelimiter()) + 1);
        } else {
            subfolder = "";
        }
        return subfolder;
    }

    /**
     * Extracts the file name (without bucket) out of a path. The path <em>must</em> include the delimiters!
     *
     * @return the extracted file name
     */
    public String getFileName() {
        return GoogleStorageFile.getFileName(getPath());
    }
}
