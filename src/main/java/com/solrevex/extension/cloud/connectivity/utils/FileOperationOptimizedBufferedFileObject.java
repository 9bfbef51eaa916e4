package com.solrevex.extension.cloud.connectivity.utils;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.BufferedFileObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * A downloaded file held in a temporary file, which is deleted when the program ends.
 */
public class FileOperationOptimizedBufferedFileObject extends BufferedFileObject {

	private final File file;
	private final LazyLoadedBufferedFileObject.DownloadErrorSupplier downloadErrorSupplier;

	public FileOperationOptimizedBufferedFileObject(File file,
													LazyLoadedBufferedFileObject.DownloadErrorSupplier downloadErrorSupplier) {
		super(null);
		this.file = file;
		this.downloadErrorSupplier = downloadErrorSupplier;
	}

	/**
	 * Creates a new temporary file to download into.
	 *
	 * @throws UncheckedIOException
	 * 		if no temporary file can be created
	 */
	public static File getTempFile() {
		try {
			File file = File.createTempFile("cloud_connectivity_", ".tmp");
			file.deleteOnExit();
			return file;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw downloadErrorSupplier.get(e);
		}
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public long getLength() {
		return file.length();
	}
}
