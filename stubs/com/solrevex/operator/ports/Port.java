// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports;

import com.solrevex.operator.ports.metadata.MetaData;

/**
 * A port of an operator: it holds the data and meta data that pass through it.
 */
public abstract class Port {

	private final Ports<? extends Port> ports;
	private final String name;
	protected Object data;
	protected MetaData metaData;

	protected Port(Ports<? extends Port> ports, String name, Class<?> expectedClass) {
		this.ports = ports;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract boolean isConnected();

	public MetaData getMetaData() {
		return metaData;
	}

	/**
	 * The data in this port, whatever its class, or {@code null}.
	 */
	public Object getAnyDataOrNull() {
		return data;
	}

	protected Ports<? extends Port> ports() {
		return ports;
	}

	@Override
	public String toString() {
		return ports.getOwner().getOperator().getName() + "." + name;
	}
}
