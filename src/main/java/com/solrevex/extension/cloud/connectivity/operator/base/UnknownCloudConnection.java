package com.solrevex.extension.cloud.connectivity.operator.base;

import java.io.IOException;

/**
 * Placeholder enum in case of an unknown cloud connection
 */
public enum UnknownCloudConnection implements CloudConnection {
	/**
	 * Single instance; deleteResource always throws, and recursive delete keeps the default that
	 * throws UnsupportedOperationException.
	 */
	INSTANCE;

	public static final String CLOUD_PROVIDER_TYPE_ANNOTATION_UNKNOWN = "Unknown cloud provider";

	@Override
	public boolean deleteResource(String file) throws IOException {
		throw new IOException("Cloud provider 'unknown' cannot delete resource.");
	}
}
