package com.solrevex.extension.cloud.connectivity.operator.google;

import com.solrevex.tools.config.TestConfigurableAction;

/**
 * The client of one {@link GoogleService}, made by {@link GoogleService#createClient}.
 */
public interface GoogleServiceClient {

	/**
	 * @return the action that tests whether the service can be reached with the connection's credentials
	 */
	TestConfigurableAction getTestAction();

	/**
	 * @return the service this client is for
	 */
	GoogleService clientFor();
}
