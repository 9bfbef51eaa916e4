// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex;

/**
 * The host's version.
 */
public class SolreVexVersion {

	public String getLongVersion() {
		return "10.0.0 (stand-in)";
	}
}
