// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.license;

/**
 * Holds the host's license manager.
 */
public final class LicenseManagerRegistry {

	public static final LicenseManagerRegistry INSTANCE = new LicenseManagerRegistry();

	private final LicenseManager manager = new LicenseManager();

	private LicenseManagerRegistry() {
	}

	public LicenseManager get() {
		return manager;
	}

	/**
	 * The host's license manager; the stand-in holds no licenses.
	 */
	public static final class LicenseManager {
	}
}
