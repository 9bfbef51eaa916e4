// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * A subprocess of an {@link OperatorChain}. Its inner sources hand data into it, its inner sinks take
 * the results. The inner process that runs there is a {@link Body}; without one set, the subprocess
 * passes the data of each inner source on to the inner sink of the same index.
 */
public class ExecutionUnit {

	/** The work of a subprocess. */
	@FunctionalInterface
	public interface Body {
		void run(ExecutionUnit unit) throws OperatorException;
	}

	private final String name;
	private final PortOwner innerPortOwner;
	private final OutputPorts innerSources;
	private final InputPorts innerSinks;
	private Body body = ExecutionUnit::passThrough;

	public ExecutionUnit(OperatorChain enclosingOperator, String name) {
		this.name = name;
		this.innerPortOwner = new PortOwner(enclosingOperator, this);
		this.innerSources = new OutputPorts(innerPortOwner);
		this.innerSinks = new InputPorts(innerPortOwner);
	}

	public String getName() {
		return name;
	}

	public OutputPorts getInnerSources() {
		return innerSources;
	}

	public InputPorts getInnerSinks() {
		return innerSinks;
	}

	/**
	 * All output ports within this subprocess (its inner sources).
	 */
	public List<OutputPort> getAllOutputPorts() {
		return new ArrayList<>(innerSources.getAllPorts());
	}

	public void setBody(Body body) {
		this.body = body;
	}

	public void execute() throws OperatorException {
		body.run(this);
	}

	/**
	 * Passes the meta data of each inner source on to the inner sink of the same index.
	 */
	public void transformMetaData() {
		int n = Math.min(innerSources.getNumberOfPorts(), innerSinks.getNumberOfPorts());
		for (int i = 0; i < n; i++) {
			innerSinks.getPortByIndex(i).receiveMD(innerSources.getPortByIndex(i).getMetaData());
		}
	}

	private static void passThrough(ExecutionUnit unit) {
		int n = Math.min(unit.innerSources.getNumberOfPorts(), unit.innerSinks.getNumberOfPorts());
		for (int i = 0; i < n; i++) {
			unit.innerSinks.getPortByIndex(i).receive(unit.innerSources.getPortByIndex(i).getAnyDataOrNull());
		}
	}
}
