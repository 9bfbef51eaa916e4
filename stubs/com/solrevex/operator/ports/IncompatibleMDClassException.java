// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports;

/**
 * Thrown when meta data is not of the class asked for.
 */
public class IncompatibleMDClassException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncompatibleMDClassException(Class<?> found, Class<?> expected) {
		super("Meta data of class " + found.getSimpleName() + " is not a " + expected.getSimpleName());
	}
}
