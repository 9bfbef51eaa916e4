// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports;

import com.solrevex.operator.ports.metadata.MDTransformationRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs input ports with output ports ("&lt;name&gt; 1", ...) and passes data and meta data through.
 */
public class PortPairExtender {

	private final String name;
	private final InputPorts inPorts;
	private final OutputPorts outPorts;
	protected final List<InputPort> inputs = new ArrayList<>();
	protected final List<OutputPort> outputs = new ArrayList<>();

	public PortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		this.name = name;
		this.inPorts = inPorts;
		this.outPorts = outPorts;
	}

	/**
	 * Creates the first port pair.
	 */
	public void start() {
		addPair();
	}

	/**
	 * Adds a further port pair.
	 */
	public void addPair() {
		String portName = name + " " + (inputs.size() + 1);
		inputs.add(inPorts.createPort(portName));
		outputs.add(outPorts.createPort(portName));
	}

	public void passDataThrough() {
		for (int i = 0; i < inputs.size(); i++) {
			outputs.get(i).deliver(inputs.get(i).getAnyDataOrNull());
		}
	}

	public MDTransformationRule makePassThroughRule() {
		return () -> {
			for (int i = 0; i < inputs.size(); i++) {
				outputs.get(i).deliverMD(inputs.get(i).getMetaData());
			}
		};
	}
}
