// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools.config.actions;

/**
 * An action a connection offers.
 */
public interface ConfigurableAction {

	ActionResult doWork();
}
