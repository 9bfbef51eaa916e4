// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.Annotations;
import com.solrevex.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.List;

/**
 * What is known at design time about the data a port will carry: its class and annotations.
 */
public class MetaData {

	private final Class<?> dataClass;
	private final Annotations annotations = new Annotations();
	private final List<OutputPort> history = new ArrayList<>();

	public MetaData(Class<?> dataClass) {
		this.dataClass = dataClass;
	}

	public Class<?> getObjectClass() {
		return dataClass;
	}

	public Annotations getAnnotations() {
		return annotations;
	}

	public void addToHistory(OutputPort port) {
		history.add(port);
	}

}
