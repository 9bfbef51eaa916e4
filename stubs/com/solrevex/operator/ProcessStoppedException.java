// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

/**
 * Thrown when a running process is stopped.
 */
public class ProcessStoppedException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public ProcessStoppedException() {
		super("Process stopped");
	}
}
