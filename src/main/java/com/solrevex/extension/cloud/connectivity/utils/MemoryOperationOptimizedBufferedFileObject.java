package com.solrevex.extension.cloud.connectivity.utils;

import com.solrevex.operator.nio.file.BufferedFileObject;

/**
 * A downloaded file held in memory; it is written to a temporary file only if one is asked for.
 */
public class MemoryOperationOptimizedBufferedFileObject extends BufferedFileObject {

	public MemoryOperationOptimizedBufferedFileObject(byte[] content) {
		super(content);
	}
}
