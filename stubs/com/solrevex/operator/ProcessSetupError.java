// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

/**
 * A problem found while a process is set up (at design time).
 */
public interface ProcessSetupError {

	/** How bad a setup error is. */
	enum Severity {
		WARNING, ERROR
	}

	String getMessage();

	Severity getSeverity();
}
