// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.adapter;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection handler for connections that are {@link ConnectionAdapter}s: the subclass names the
 * adapter class and its parameters; the connection keeps them in the group "basic" and the adapter
 * is built from their values. Its type is "&lt;namespace&gt;:&lt;type id&gt;".
 */
public abstract class ConnectionAdapterHandler<T extends ConnectionAdapter> implements ConnectionHandler {

	/** The group in which an adapter's connection keeps its parameters. */
	public static final String GROUP = "basic";

	private final String namespace;
	private boolean initialized;

	protected ConnectionAdapterHandler(String namespace) {
		this.namespace = namespace;
	}

	public abstract Class<T> getConfigurableClass();

	public abstract String getTypeId();

	public abstract List<ParameterType> getParameterTypes(ParameterHandler handler);

	public String getI18NBaseKey() {
		return getTypeId();
	}

	@Override
	public String getType() {
		return namespace + ":" + getTypeId();
	}

	@Override
	public void initialize() {
		initialized = true;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * A new connection with every parameter of this type at its default.
	 */
	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {
		List<ConfigurationParameter> parameters = new ArrayList<>();
		for (ParameterType type : getParameterTypes(null)) {
			parameters.add(new ConfigurationParameter(type.getKey(), type.getDefaultValueAsString(),
					type instanceof ParameterTypePassword, true));
		}
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder(name, getType())
				.withKeys(GROUP, parameters).build()).build();
	}

	@Override
	public ValidationResult validate(ConnectionInformation information) {
		return ValidationResult.success("connection.valid");
	}

	/**
	 * Builds the adapter and runs its test action.
	 */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> context) {
		if (context == null || context.getSubject() == null) {
			return TestResult.nullable();
		}
		try {
			T adapter = createAdapter(valuesOf(context.getSubject().getConfiguration()));
			adapter.setName(context.getSubject().getConfiguration().getName());
			TestConfigurableAction action = adapter.getTestAction();
			if (action == null) {
				return new TestResult(TestResult.ResultType.SUCCESS, "connection.no_test", Collections.emptyMap());
			}
			ActionResult result = action.doWork();
			return new TestResult(result.getResult() == ActionResult.Result.SUCCESS ? TestResult.ResultType.SUCCESS
					: TestResult.ResultType.FAILURE, result.getMessage(), Collections.emptyMap());
		} catch (ConfigurationException | RuntimeException e) {
			return new TestResult(TestResult.ResultType.FAILURE, "connection.test_failed", Collections.emptyMap(),
					String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Creates an adapter configured with the given parameter values (by plain key).
	 */
	public T createAdapter(Map<String, String> values) throws ConfigurationException {
		try {
			T adapter = getConfigurableClass().getDeclaredConstructor().newInstance();
			adapter.configure(values);
			return adapter;
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Cannot create the connection " + getConfigurableClass().getName(), e);
		}
	}

	private static Map<String, String> valuesOf(ConnectionConfiguration configuration) {
		Map<String, String> values = new HashMap<>();
		for (ConfigurationParameter parameter : configuration.getParameters(GROUP)) {
			if (parameter.getValue() != null) {
				values.put(parameter.getName(), parameter.getValue());
			}
		}
		return values;
	}

	/**
	 * Finds the registered adapter handler of a type id.
	 */
	public static ConnectionAdapterHandler<?> getHandler(String typeId) {
		for (ConnectionHandler handler : ConnectionHandlerRegistry.getInstance().getAllHandlers()) {
			if (handler instanceof ConnectionAdapterHandler
					&& typeId.equals(((ConnectionAdapterHandler<?>) handler).getTypeId())) {
				return (ConnectionAdapterHandler<?>) handler;
			}
		}
		return null;
	}

	/**
	 * Builds the adapter for the connection the operator gets through its connection selector.
	 *
	 * @throws ConfigurationException
	 * 		if the type is unknown or the connection is of another type
	 * @throws UserError
	 * 		if the operator has no connection
	 */
	@SuppressWarnings("unchecked")
	public static <C extends ConnectionAdapter> C getAdapter(Operator operator, String parameterKey, String typeId)
			throws ConfigurationException, UserError {
		ConnectionAdapterHandler<?> handler = getHandler(typeId);
		if (handler == null) {
			throw new ConfigurationException("No connection handler is registered for " + typeId);
		}
		ConnectionInformationSelector selector = operator instanceof ConnectionSelectionProvider
				? ((ConnectionSelectionProvider) operator).getConnectionSelector() : null;
		if (selector == null) {
			throw new UserError(operator, "connection.not_specified", parameterKey);
		}
		ConnectionInformation information = selector.getConnection();
		String type = information.getConfiguration().getType();
		if (!handler.getType().equals(type)) {
			throw new ConfigurationException("The connection is of type " + type + ", not " + handler.getType());
		}
		Map<String, String> values = new HashMap<>();
		ValueProviderHandlerRegistry.getInstance().injectValues(information, operator, false).forEach((key, value) -> {
			if (key.startsWith(GROUP + ".")) {
				values.put(key.substring(GROUP.length() + 1), value);
			}
		});
		C adapter = (C) handler.createAdapter(values);
		adapter.setName(information.getConfiguration().getName());
		return adapter;
	}

	/**
	 * The connection parameters of an operator: the deprecated configurable and the connection location.
	 * It gives an operator that is a {@link ConnectionSelectionProvider} its selector where it has none.
	 */
	public static List<ParameterType> getConnectionParameters(Operator operator, String typeId,
															  ParameterTypeConfigurable configurable) {
		List<ParameterType> types = new ArrayList<>();
		types.add(configurable);
		if (operator instanceof ConnectionSelectionProvider) {
			ConnectionSelectionProvider provider = (ConnectionSelectionProvider) operator;
			if (provider.getConnectionSelector() == null) {
				ConnectionAdapterHandler<?> handler = getHandler(typeId);
				provider.setConnectionSelector(new ConnectionInformationSelector(operator,
						handler != null ? handler.getType() : typeId));
			}
			types.addAll(ConnectionInformationSelector.createParameterTypes(provider.getConnectionSelector()));
		}
		return types;
	}

	/**
	 * A rule that hands the connection's meta data through and checks its type.
	 */
	public static MDTransformationRule createProcessSetupRule(Operator operator) {
		return () -> {
			if (!(operator instanceof ConnectionSelectionProvider)) {
				return;
			}
			ConnectionInformationSelector selector = ((ConnectionSelectionProvider) operator).getConnectionSelector();
			if (selector == null) {
				return;
			}
			selector.passMetaDataThrough();
			ProcessSetupError error = selector.checkConnectionTypeMatch(operator);
			if (error != null) {
				operator.addError(error);
			}
		};
	}
}
