// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.nio.file;

import com.solrevex.operator.OperatorException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A file held in memory.
 */
public class BufferedFileObject extends FileObject {

	private final byte[] buffer;
	private File file;

	public BufferedFileObject(byte[] buffer) {
		this.buffer = buffer;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		return new ByteArrayInputStream(buffer);
	}

	@Override
	public File getFile() throws OperatorException {
		if (file == null) {
			try {
				file = File.createTempFile("buffered_file", ".tmp");
				file.deleteOnExit();
				Files.write(file.toPath(), buffer);
			} catch (IOException e) {
				throw new OperatorException("Cannot write temporary file: " + e.getMessage(), e);
			}
		}
		return file;
	}

	@Override
	public long getLength() throws OperatorException {
		return buffer.length;
	}
}
