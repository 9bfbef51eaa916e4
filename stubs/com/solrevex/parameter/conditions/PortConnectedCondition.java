// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter.conditions;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterHandler;

import java.util.function.Supplier;

/**
 * Fulfilled where a port's connection state is the given one.
 */
public class PortConnectedCondition extends ParameterCondition {

	private final Supplier<InputPort> port;
	private final boolean connected;

	public PortConnectedCondition(ParameterHandler handler, Supplier<InputPort> port, boolean becomeMandatory,
								  boolean connected) {
		super(handler, becomeMandatory);
		this.port = port;
		this.connected = connected;
	}

	@Override
	public boolean isConditionFullfilled() {
		InputPort inputPort = port.get();
		return inputPort != null && inputPort.isConnected() == connected;
	}
}
