package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.extension.cloud.connectivity.connection.util.CachedSalesforceConnection;
import com.solrevex.extension.cloud.connectivity.connection.util.SalesforceConnectionHandler;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeSalesForceQuery;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localservers.salesforce.SalesforceServer;

/**
 * An operator shaped like the Salesforce reader (a connection port and a SOQL query parameter) whose connection port
 * gets a username, password and token connection to a Salesforce stand-in.
 */
public class SalesforceTestOperator extends Operator implements SalesforceOperator {

	private final ConnectionInformationSelector selector = new ConnectionInformationSelector(this,
			SalesforceConnectionHandler.TYPE);
	private final CachedSalesforceConnection connection = new CachedSalesforceConnection(this);

	public SalesforceTestOperator(OperatorDescription description) {
		super(description);
	}

	/**
	 * @return an operator connected to the server, or without connection if the server is {@code null}
	 */
	public static SalesforceTestOperator connectedTo(SalesforceServer server) {
		SalesforceTestOperator operator = new SalesforceTestOperator(
				new OperatorDescription("salesforce_test", SalesforceTestOperator.class));
		if (server != null) {
			OutputPort source = new Operator(new OperatorDescription("source", Operator.class)).getOutputPorts()
					.createPort("connection");
			source.connectTo(operator.selector.getInput());
			source.deliver(connection(server, SalesforceServer.PASSWORD));
		}
		return operator;
	}

	/**
	 * @return a new username, password and token connection to the server
	 */
	public static ConnectionInformation connection(SalesforceServer server, String password) {
		return connection(server, password, SalesforceServer.SECURITY_TOKEN);
	}

	/**
	 * @return a new username, password and token connection to the server; a null token has no value
	 */
	public static ConnectionInformation connection(SalesforceServer server, String password, String token) {
		Map<String, String> values = new HashMap<>(Map.of("username", SalesforceServer.USERNAME, "password",
				password, "url", server.getSoapUrl()));
		values.put("security_token", token);
		List<ConfigurationParameter> parameters = new ArrayList<>();
		new SalesforceConnectionHandler().createNewConnectionInformation("salesforce").getConfiguration()
				.getParameters("basic").forEach(p -> parameters.add(new ConfigurationParameter(p.getName(),
						values.getOrDefault(p.getName(), p.getValue()), p.isEncrypted(), p.isEnabled())));
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("salesforce",
				SalesforceConnectionHandler.TYPE).withKeys("basic", parameters).build()).build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));
		ParameterType query = new ParameterTypeSalesForceQuery("query", "The SOQL query.", false);
		query.setDefaultValue("SELECT FirstName, LastName FROM Contact");
		types.add(query);
		return types;
	}

	@Override
	public CachedSalesforceConnection getCachedConnection() {
		return connection;
	}

	@Override
	public ConnectionInformationSelector getConnectionInformationSelector() {
		return selector;
	}
}
