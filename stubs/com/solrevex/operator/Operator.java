// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

import com.solrevex.MacroHandler;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

/**
 * An operator: it has input and output ports, typed parameters and a meta data transformer, and does
 * its work in {@link #doWork()}. Parameter values have their macros resolved when they are read.
 */
public class Operator implements ParameterHandler {

	private final OperatorDescription description;
	private final PortOwner portOwner = new PortOwner(this, null);
	private final InputPorts inputPorts = new InputPorts(portOwner);
	private final OutputPorts outputPorts = new OutputPorts(portOwner);
	private final MDTransformer transformer = new MDTransformer();
	private final OperatorProgress progress = new OperatorProgress();
	private final List<ProcessSetupError> errors = new ArrayList<>();
	private Parameters parameters;
	private HostProcess process = new HostProcess();
	private volatile boolean stopped;

	public Operator(OperatorDescription description) {
		this.description = description;
	}

	/**
	 * Does the operator's work. Operators override it.
	 */
	public void doWork() throws OperatorException {
		// nothing to do
	}

	public List<ParameterType> getParameterTypes() {
		return new ArrayList<>();
	}

	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[0];
	}

	public String getName() {
		return description.getKey();
	}

	public InputPorts getInputPorts() {
		return inputPorts;
	}

	public OutputPorts getOutputPorts() {
		return outputPorts;
	}

	public PortOwner getPortOwner() {
		return portOwner;
	}

	public MDTransformer getTransformer() {
		return transformer;
	}

	public OperatorProgress getProgress() {
		return progress;
	}

	public HostProcess getProcess() {
		return process;
	}

	/**
	 * The root operator of the process; an operator without an enclosing process is its own root.
	 */
	public Operator getRoot() {
		return this;
	}

	/**
	 * Stops the operator at its next {@link #checkForStop()}.
	 */
	public void stop() {
		stopped = true;
	}

	public void checkForStop() throws ProcessStoppedException {
		if (stopped || Thread.currentThread().isInterrupted()) {
			throw new ProcessStoppedException();
		}
	}

	@Override
	public Parameters getParameters() {
		if (parameters == null) {
			parameters = new Parameters(getParameterTypes());
		}
		return parameters;
	}

	public void setParameter(String key, String value) {
		getParameters().setParameter(key, value);
	}

	/**
	 * Returns the parameter's value (or default) with its macros resolved.
	 */
	public String getParameter(String key) throws UndefinedParameterError {
		String value = getParameters().getParameter(key);
		if (value == null || process == null) {
			return value;
		}
		MacroHandler macroHandler = process.getMacroHandler();
		return macroHandler.resolvePredefinedMacros(macroHandler.resolveMacros(key, value), this);
	}

	public String getParameterAsString(String key) throws UndefinedParameterError {
		return getParameter(key);
	}

	public boolean getParameterAsBoolean(String key) {
		try {
			return Boolean.parseBoolean(getParameter(key));
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	public int getParameterAsInt(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		ParameterType type = getParameters().getParameterType(key);
		if (type instanceof ParameterTypeCategory) {
			int index = ((ParameterTypeCategory) type).getIndex(value);
			if (index >= 0) {
				return index;
			}
		}
		if (value == null) {
			throw new UndefinedParameterError(key, this);
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new UndefinedParameterError(key, this);
		}
	}

	public List<String[]> getParameterList(String key) throws UndefinedParameterError {
		return ParameterTypeList.transformString2List(getParameter(key));
	}

	/**
	 * Runs the meta data transformation (the design-time check) and returns the errors it found.
	 */
	public List<ProcessSetupError> transformMetaData() {
		errors.clear();
		for (InputPort port : inputPorts.getAllPorts()) {
			port.clearErrors();
		}
		transformer.transformMetaData();
		return new ArrayList<>(errors);
	}

	/**
	 * Records a setup error found for this operator or one of its ports.
	 */
	public void addError(ProcessSetupError error) {
		errors.add(error);
	}

	public List<ProcessSetupError> getErrors() {
		return new ArrayList<>(errors);
	}
}
