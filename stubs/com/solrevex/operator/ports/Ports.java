// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

/**
 * The input or output ports of one owner, in the order they were created.
 */
public abstract class Ports<T extends Port> {

	private final PortOwner owner;
	private final List<T> ports = new ArrayList<>();

	protected Ports(PortOwner owner) {
		this.owner = owner;
	}

	protected abstract T newPort(String name, Class<?> expectedClass);

	public T createPort(String name) {
		return createPort(name, null);
	}

	public T createPort(String name, Class<?> expectedClass) {
		T port = newPort(name, expectedClass);
		ports.add(port);
		return port;
	}

	/**
	 * Creates a port whose data the owner hands through to a port of the same name on the other side.
	 */
	public T createPassThroughPort(String name) {
		return createPort(name);
	}

	public PortOwner getOwner() {
		return owner;
	}

	public T getPortByIndex(int index) {
		return ports.get(index);
	}

	public T getPortByName(String name) {
		return ports.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}

	public int getNumberOfPorts() {
		return ports.size();
	}

	public List<T> getAllPorts() {
		return new ArrayList<>(ports);
	}
}
