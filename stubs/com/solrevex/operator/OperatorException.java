// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

/**
 * An error while an operator runs.
 */
public class OperatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorException(String message) {
		super(message);
	}

	public OperatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
