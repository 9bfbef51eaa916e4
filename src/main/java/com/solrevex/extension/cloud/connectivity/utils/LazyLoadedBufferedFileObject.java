package com.solrevex.extension.cloud.connectivity.utils;

import com.solrevex.extension.cloud.connectivity.operator.base.CloudConnection;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;

import java.io.File;
import java.io.InputStream;

/**
 * A file from a cloud service that is downloaded only when it is first used: reading its stream
 * loads it into memory, asking for its file loads it into a temporary file. It remembers where it
 * came from, so that a delete operator can remove it from the cloud.
 */
public class LazyLoadedBufferedFileObject extends BufferedFileObject {

	/**
	 * Where the downloaded content is kept.
	 */
	public enum ResourceLoadingStrategy {
		/** in memory, for reading it as a stream */
		MEMORY_OPTIMIZED,
		/** in a temporary file, for working with it as a file */
		FILE_OPERATION_OPTIMIZED
	}

	/**
	 * Turns the cause of a failed download into the error for the user.
	 */
	@FunctionalInterface
	public interface DownloadErrorSupplier {
		UserError get(Throwable cause);
	}

	/**
	 * Downloads the content with the given strategy.
	 */
	@FunctionalInterface
	public interface BufferedFileObjectSupplier {
		BufferedFileObject load(ResourceLoadingStrategy strategy) throws UserError;
	}

	private final BufferedFileObjectSupplier supplier;
	private final DownloadErrorSupplier downloadErrorSupplier;
	private final String cloudResourceName;
	private final CloudConnection connection;
	private BufferedFileObject loaded;

	public LazyLoadedBufferedFileObject(BufferedFileObjectSupplier supplier, DownloadErrorSupplier downloadErrorSupplier,
										String cloudResourceName) {
		this(supplier, downloadErrorSupplier, cloudResourceName, null);
	}

	public LazyLoadedBufferedFileObject(BufferedFileObjectSupplier supplier, DownloadErrorSupplier downloadErrorSupplier,
										String cloudResourceName, CloudConnection connection) {
		super(null);
		this.supplier = supplier;
		this.downloadErrorSupplier = downloadErrorSupplier;
		this.cloudResourceName = cloudResourceName;
		this.connection = connection;
	}

	/**
	 * @return the path of the file in the cloud
	 */
	public String getCloudResourceName() {
		return cloudResourceName;
	}

	/**
	 * @return the connection the file was read with, or {@code null}
	 */
	public CloudConnection getConnection() {
		return connection;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		return load(ResourceLoadingStrategy.MEMORY_OPTIMIZED).openStream();
	}

	@Override
	public File getFile() throws OperatorException {
		return load(ResourceLoadingStrategy.FILE_OPERATION_OPTIMIZED).getFile();
	}

	@Override
	public long getLength() throws OperatorException {
		return load(ResourceLoadingStrategy.MEMORY_OPTIMIZED).getLength();
	}

	private synchronized BufferedFileObject load(ResourceLoadingStrategy strategy) throws UserError {
		if (loaded == null) {
			try {
				loaded = supplier.load(strategy);
			} catch (RuntimeException e) {
				throw downloadErrorSupplier.get(e);
			}
		}
		return loaded;
	}
}
