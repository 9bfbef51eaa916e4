// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.valueprovider.handler;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.operator.Operator;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the values of a connection's parameters by full key ("group.name"). The stand-in has no
 * value providers (such as secret stores), so each value is the one saved in the connection; a
 * parameter without a value is left out.
 */
public final class ValueProviderHandlerRegistry {

	private static final ValueProviderHandlerRegistry INSTANCE = new ValueProviderHandlerRegistry();

	private ValueProviderHandlerRegistry() {
	}

	public static ValueProviderHandlerRegistry getInstance() {
		return INSTANCE;
	}

	public Map<String, String> injectValues(ConnectionInformation information, Operator operator, boolean onlyInjected) {
		Map<String, String> values = new HashMap<>();
		ConnectionConfiguration configuration = information.getConfiguration();
		for (String key : configuration.getAllParameterKeys()) {
			if (configuration.getValue(key) != null) {
				values.put(key, configuration.getValue(key));
			}
		}
		return values;
	}
}
