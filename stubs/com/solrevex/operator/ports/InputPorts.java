// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports;

/**
 * The input ports of an operator or the inner sinks of a subprocess.
 */
public class InputPorts extends Ports<InputPort> {

	public InputPorts(PortOwner owner) {
		super(owner);
	}

	@Override
	protected InputPort newPort(String name, Class<?> expectedClass) {
		return new InputPort(this, name, expectedClass);
	}
}
