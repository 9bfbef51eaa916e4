// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection.util;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ConnectionInformationMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeConnectionLocation;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Where an operator gets its connection: from its "connection" input port, or else from the
 * repository location in its parameter "connection_entry". The connection is handed on at the
 * "connection" output port.
 */
public class ConnectionInformationSelector {

	public static final String PORT_NAME = "connection";
	public static final String PARAMETER_CONNECTION_ENTRY = "connection_entry";

	private final InputPort input;
	private final OutputPort output;
	private final ParameterHandler handler;
	private final String connectionType;

	public ConnectionInformationSelector(Operator operator, String connectionType) {
		this(operator.getInputPorts().createPort(PORT_NAME), operator.getOutputPorts().createPort(PORT_NAME),
				operator, connectionType);
	}

	public ConnectionInformationSelector(InputPort input, OutputPort output, ParameterHandler handler,
										 Object connectionType) {
		this.input = input;
		this.output = output;
		this.handler = handler;
		this.connectionType = connectionType == null ? null : connectionType.toString();
	}

	public InputPort getInput() {
		return input;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public String getParameterKey() {
		return PARAMETER_CONNECTION_ENTRY;
	}

	public boolean isConnectionSpecified() {
		return (input != null && input.isConnected()) || getLocation() != null;
	}

	/**
	 * The connection from the port, or else from the repository location.
	 *
	 * @throws UserError
	 * 		if there is none or it cannot be read
	 */
	public ConnectionInformation getConnection() throws UserError {
		Operator operator = handler instanceof Operator ? (Operator) handler : null;
		if (input != null && input.isConnected()) {
			return input.getData(ConnectionInformation.class);
		}
		String location = getLocation();
		if (location == null) {
			throw new UserError(operator, "connection.not_specified", getParameterKey());
		}
		try {
			return new RepositoryLocation(location).loadConnection();
		} catch (RepositoryException e) {
			throw new UserError(operator, e, "connection.repository_error", location, e.getMessage());
		}
	}

	/**
	 * The meta data of the connection, or {@code null} where it is not known.
	 *
	 * @throws RepositoryException
	 * 		if the repository location cannot be read
	 */
	public ConnectionInformationMetaData getMetaDataOrThrow() throws RepositoryException {
		if (input != null && input.isConnected()) {
			MetaData md = input.getMetaData();
			return md instanceof ConnectionInformationMetaData ? (ConnectionInformationMetaData) md : null;
		}
		String location = getLocation();
		if (location == null) {
			return null;
		}
		return new ConnectionInformationMetaData(new RepositoryLocation(location).loadConnection().getConfiguration());
	}

	/**
	 * Checks that the connection is of this selector's type.
	 *
	 * @return the error, or {@code null}
	 */
	public ProcessSetupError checkConnectionTypeMatch(Operator operator) {
		ConnectionInformationMetaData md;
		try {
			md = getMetaDataOrThrow();
		} catch (RepositoryException e) {
			return createProcessSetupError(operator, "connection.repository_error", getLocation(), e.getMessage());
		}
		if (md == null || md.getConnectionType() == null || connectionType == null
				|| connectionType.equals(md.getConnectionType())) {
			return null;
		}
		return createProcessSetupError(operator, "connection.mismatched_type", ConnectionI18N.getTypeName(connectionType),
				ConnectionI18N.getTypeName(md.getConnectionType()));
	}

	protected ProcessSetupError createProcessSetupError(Operator operator, String errorKey, Object... args) {
		return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(), errorKey, args);
	}

	/**
	 * Adds a rule to the operator that hands the connection's meta data through and checks its type.
	 */
	public void makeDefaultPortTransformation() {
		if (!(handler instanceof Operator)) {
			return;
		}
		Operator operator = (Operator) handler;
		operator.getTransformer().addRule(() -> {
			passMetaDataThrough();
			ProcessSetupError error = checkConnectionTypeMatch(operator);
			if (error != null) {
				operator.addError(error);
			}
		});
	}

	/**
	 * Hands the connection's meta data on to the output port.
	 */
	public void passMetaDataThrough() {
		if (output != null && input != null) {
			output.deliverMD(input.getMetaData());
		}
	}

	/**
	 * Hands the connection on to the output port.
	 */
	public void passDataThrough() {
		if (output != null && input != null) {
			output.deliver(input.getAnyDataOrNull());
		}
	}

	/**
	 * The parameter for the repository location, shown while the port is not connected.
	 */
	public static List<ParameterType> createParameterTypes(ConnectionInformationSelector selector) {
		List<ParameterType> types = new ArrayList<>();
		ParameterType type = new ParameterTypeConnectionLocation(selector.getParameterKey(),
				"The location of the connection in the repository.", selector.connectionType);
		if (selector.input != null) {
			type.registerDependencyCondition(new PortConnectedCondition(selector.handler, () -> selector.input, true,
					false));
		}
		types.add(type);
		return types;
	}

	private String getLocation() {
		if (handler == null) {
			return null;
		}
		try {
			String location = handler.getParameters().getParameter(getParameterKey());
			return location == null || location.isEmpty() ? null : location;
		} catch (UndefinedParameterError e) {
			return null;
		}
	}
}
