// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports;

import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

import java.util.ArrayList;
import java.util.List;

/**
 * An input port: it receives what the connected output port delivers.
 */
public class InputPort extends Port {

	private OutputPort opposite;
	private final List<SimpleMetaDataError> errors = new ArrayList<>();
	private final List<SimplePrecondition> preconditions = new ArrayList<>();

	InputPort(Ports<InputPort> ports, String name, Class<?> expectedClass) {
		super(ports, name, expectedClass);
	}

	void setOpposite(OutputPort opposite) {
		this.opposite = opposite;
	}

	public OutputPort getOpposite() {
		return opposite;
	}

	@Override
	public boolean isConnected() {
		return opposite != null;
	}

	public void receive(Object object) {
		data = object;
	}

	public void receiveMD(MetaData md) {
		metaData = md;
		for (SimplePrecondition precondition : preconditions) {
			precondition.check(md);
		}
	}

	public void clear() {
		data = null;
	}

	/**
	 * Returns the data of the given class.
	 *
	 * @throws UserError
	 * 		if there is no data or it is of another class
	 */
	public <T> T getData(Class<T> dataClass) throws UserError {
		if (data == null) {
			throw new UserError(getPorts().getOwner().getOperator(), "input_missing", getName());
		}
		if (!dataClass.isInstance(data)) {
			throw new UserError(getPorts().getOwner().getOperator(), "wrong_input", getName(),
					dataClass.getSimpleName(), data.getClass().getSimpleName());
		}
		return dataClass.cast(data);
	}

	/**
	 * Returns the data if it is of the given class, else {@code null}.
	 */
	public <T> T getDataOrNull(Class<T> dataClass) throws UserError {
		return dataClass.isInstance(data) ? dataClass.cast(data) : null;
	}

	public void addError(SimpleMetaDataError error) {
		errors.add(error);
		getPorts().getOwner().getOperator().addError(error);
	}

	public List<SimpleMetaDataError> getErrors() {
		return new ArrayList<>(errors);
	}

	public void clearErrors() {
		errors.clear();
	}

	public void addPrecondition(SimplePrecondition precondition) {
		preconditions.add(precondition);
	}

	public InputPorts getPorts() {
		return (InputPorts) ports();
	}
}
