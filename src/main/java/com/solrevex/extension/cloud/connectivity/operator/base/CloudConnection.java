package com.solrevex.extension.cloud.connectivity.operator.base;

import java.io.IOException;

/**
 * Basic cloud connection class, different operator can implement different functionality based on
 * provided cloud service infrastructure
 *
 */
public interface CloudConnection {

	/**
	 * Deletes a resource from the cloud
	 *
	 * @param resource
	 * 		resource path
	 * @return whether the operation was successful or not
	 * @throws IOException
	 * 		if the resource could not be deleted
	 */
	boolean deleteResource(String resource) throws IOException;

	/**
	 * Recursively deletes all resources from the cloud found under the given directory
	 *
	 * @param directory
	 * 		resource path
	 * @return whether the operation was successful or not (if false some objects may have been
	 * deleted)
	 * @throws IOException
	 * 		if some resources could not be deleted
	 */
	default boolean deleteResourceRecursive(String directory) throws IOException {
		// Implementations supporting recursive deletion must override this; the default deletes
		// nothing and throws instead of returning false.
		throw new UnsupportedOperationException("Recursive delete not implemented");
	}
}
