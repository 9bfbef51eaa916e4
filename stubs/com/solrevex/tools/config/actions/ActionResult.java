// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools.config.actions;

/**
 * What an action came to.
 */
public interface ActionResult {

	/** Whether the action succeeded. */
	enum Result {
		SUCCESS, FAILURE, NONE
	}

	Result getResult();

	String getMessage();
}
