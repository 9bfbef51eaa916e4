// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator;

import com.solrevex.operator.ports.InputPort;

import java.util.ArrayList;
import java.util.List;

/**
 * An operator holding subprocesses. By default, its work is to run each subprocess once.
 */
public class OperatorChain extends Operator {

	private final List<ExecutionUnit> subprocesses = new ArrayList<>();

	public OperatorChain(OperatorDescription description, String... subprocessNames) {
		super(description);
		for (String name : subprocessNames) {
			subprocesses.add(new ExecutionUnit(this, name));
		}
	}

	public ExecutionUnit getSubprocess(int index) {
		return subprocesses.get(index);
	}

	/**
	 * Forgets what the inner sinks received in the last run of the subprocesses.
	 */
	public void clearAllInnerSinks() {
		for (ExecutionUnit unit : subprocesses) {
			for (InputPort port : unit.getInnerSinks().getAllPorts()) {
				port.clear();
			}
		}
	}

	@Override
	public void doWork() throws OperatorException {
		for (ExecutionUnit unit : subprocesses) {
			unit.execute();
		}
	}
}
