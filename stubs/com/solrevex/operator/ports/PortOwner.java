// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;

/**
 * Owns ports: an operator's own ports, or the inner ports of one of its subprocesses.
 */
public class PortOwner {

	private final Operator operator;
	private final ExecutionUnit connectionContext;

	public PortOwner(Operator operator, ExecutionUnit connectionContext) {
		this.operator = operator;
		this.connectionContext = connectionContext;
	}

	public Operator getOperator() {
		return operator;
	}

	/**
	 * The subprocess in which the owner's ports can be connected, or {@code null} for an operator
	 * that stands in no subprocess.
	 */
	public ExecutionUnit getConnectionContext() {
		return connectionContext;
	}
}
