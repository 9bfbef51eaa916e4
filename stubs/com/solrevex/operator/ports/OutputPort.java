// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports;

import com.solrevex.operator.ports.metadata.MetaData;

/**
 * An output port: what is delivered to it is handed on to the input port it is connected to.
 */
public class OutputPort extends Port {

	private InputPort opposite;

	OutputPort(Ports<OutputPort> ports, String name, Class<?> expectedClass) {
		super(ports, name, expectedClass);
	}

	public void connectTo(InputPort input) {
		disconnect();
		if (input.getOpposite() != null) {
			input.getOpposite().disconnect();
		}
		opposite = input;
		input.setOpposite(this);
		input.receive(data);
		input.receiveMD(metaData);
	}

	public void disconnect() {
		if (opposite != null) {
			opposite.setOpposite(null);
			opposite = null;
		}
	}

	@Override
	public boolean isConnected() {
		return opposite != null;
	}

	public InputPort getOpposite() {
		return opposite;
	}

	public void deliver(Object object) {
		data = object;
		if (opposite != null) {
			opposite.receive(object);
		}
	}

	public void deliverMD(MetaData md) {
		metaData = md;
		if (opposite != null) {
			opposite.receiveMD(md);
		}
	}

	public <T> T getDataOrNull(Class<T> dataClass) {
		return dataClass.isInstance(data) ? dataClass.cast(data) : null;
	}

	public <T extends MetaData> T getMetaData(Class<T> mdClass) throws IncompatibleMDClassException {
		if (metaData == null) {
			return null;
		}
		if (!mdClass.isInstance(metaData)) {
			throw new IncompatibleMDClassException(metaData.getClass(), mdClass);
		}
		return mdClass.cast(metaData);
	}

	public OutputPorts getPorts() {
		return (OutputPorts) ports();
	}
}
