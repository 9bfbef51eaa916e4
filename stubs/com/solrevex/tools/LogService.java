// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools;

import java.util.logging.Logger;

/**
 * The host's log.
 */
public final class LogService {

	private static final Logger ROOT = Logger.getLogger("com.solrevex");

	private LogService() {
	}

	public static Logger getRoot() {
		return ROOT;
	}
}
