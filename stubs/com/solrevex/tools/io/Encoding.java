// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools.io;

import com.solrevex.operator.Operator;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The text encoding of a process; the stand-in's processes all use UTF-8.
 */
public final class Encoding {

	private Encoding() {
	}

	public static Charset getEncoding(Operator rootOperator) {
		return StandardCharsets.UTF_8;
	}
}
