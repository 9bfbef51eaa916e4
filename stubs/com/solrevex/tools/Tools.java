// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * General helpers.
 */
public final class Tools {

	private Tools() {
	}

	/**
	 * Copies the stream to the end, then closes the output if asked to.
	 */
	public static void copyStreamSynchronously(InputStream in, OutputStream out, boolean closeOutputStream)
			throws IOException {
		try {
			in.transferTo(out);
			out.flush();
		} finally {
			if (closeOutputStream) {
				out.close();
			}
		}
	}
}
