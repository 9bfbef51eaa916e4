package com.solrevex.extension.cloud.connectivity.operator.azure;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Azure connections for the tests, made from their configurator's parameters as a new connection of the type has them.
 */
public final class AzureConnections {

	private AzureConnections() {
	}

	/**
	 * @return a new connection of the handler's type, with the given values in place of the defaults
	 */
	public static ConnectionInformation connection(ConnectionAdapterHandler<?> handler, Map<String, String> values) {
		ConnectionHandlerRegistry.getInstance().registerHandler(handler);
		List<ConfigurationParameter> parameters = new ArrayList<>();
		handler.createNewConnectionInformation("azure").getConfiguration().getParameters("basic").forEach(p ->
				parameters.add(new ConfigurationParameter(p.getName(), values.getOrDefault(p.getName(), p.getValue()),
						p.isEncrypted(), true)));
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("azure", handler.getType())
				.withKeys("basic", parameters).build()).build();
	}

	/**
	 * @return the result of the connection's test action
	 */
	public static TestResult test(ConnectionAdapterHandler<?> handler, Map<String, String> values) {
		return handler.test(new TestExecutionContext<>(connection(handler, values)));
	}
}
