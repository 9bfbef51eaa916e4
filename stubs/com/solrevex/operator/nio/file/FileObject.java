// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.nio.file;

import com.solrevex.operator.OperatorException;

import java.io.File;
import java.io.InputStream;

/**
 * A file that travels between operators.
 */
public abstract class FileObject {

	public abstract InputStream openStream() throws OperatorException;

	/**
	 * The file on disk (written first where the content is held elsewhere).
	 */
	public abstract File getFile() throws OperatorException;

	public abstract long getLength() throws OperatorException;
}
