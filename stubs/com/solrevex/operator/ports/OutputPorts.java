// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports;

/**
 * The output ports of an operator or the inner sources of a subprocess.
 */
public class OutputPorts extends Ports<OutputPort> {

	public OutputPorts(PortOwner owner) {
		super(owner);
	}

	@Override
	protected OutputPort newPort(String name, Class<?> expectedClass) {
		return new OutputPort(this, name, expectedClass);
	}
}
