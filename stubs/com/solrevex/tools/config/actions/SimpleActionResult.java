// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools.config.actions;

/**
 * An action's result with a message.
 */
public class SimpleActionResult implements ActionResult {

	private final String message;
	private final Result result;

	public SimpleActionResult(String message, Result result) {
		this.message = message;
		this.result = result;
	}

	@Override
	public Result getResult() {
		return result;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return result + ": " + message;
	}
}
