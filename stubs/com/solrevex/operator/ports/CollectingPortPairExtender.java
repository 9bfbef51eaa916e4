// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

/**
 * Port pairs from a subprocess's inner sinks to the operator's outputs: each {@link #collect()} adds
 * what the inner sinks hold to a list, which the output port delivers.
 */
public class CollectingPortPairExtender extends PortPairExtender {

	private final List<List<Object>> collections = new ArrayList<>();

	public CollectingPortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		super(name, inPorts, outPorts);
	}

	@Override
	public void addPair() {
		super.addPair();
		collections.add(new ArrayList<>());
	}

	/**
	 * Empties the collected lists.
	 */
	public void reset() {
		collections.forEach(List::clear);
		for (int i = 0; i < outputs.size(); i++) {
			outputs.get(i).deliver(new ArrayList<>());
		}
	}

	public void collect() {
		for (int i = 0; i < inputs.size(); i++) {
			Object data = inputs.get(i).getAnyDataOrNull();
			if (data != null) {
				collections.get(i).add(data);
			}
			outputs.get(i).deliver(new ArrayList<>(collections.get(i)));
		}
	}
}
