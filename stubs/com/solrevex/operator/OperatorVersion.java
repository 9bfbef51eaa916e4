// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

/**
 * A version of an operator's behaviour.
 */
public class OperatorVersion {

	private final int major;
	private final int minor;
	private final int patch;

	public OperatorVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
