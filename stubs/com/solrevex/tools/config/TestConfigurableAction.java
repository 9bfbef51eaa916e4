// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools.config;

import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;

/**
 * The action that tests a connection.
 */
public abstract class TestConfigurableAction implements ConfigurableAction {

	@Override
	public abstract ActionResult doWork();
}
