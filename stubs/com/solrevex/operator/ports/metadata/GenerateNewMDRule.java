// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.metadata;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ports.OutputPort;

/**
 * Delivers new meta data of a given class at an output port.
 */
public class GenerateNewMDRule implements MDTransformationRule {

	private final OutputPort output;
	private final Class<?> dataClass;

	public GenerateNewMDRule(OutputPort output, Class<?> dataClass) {
		this.output = output;
		this.dataClass = dataClass;
	}

	public OutputPort getOutputPort() {
		return output;
	}

	@Override
	public void transformMD() {
		MetaData md = ExampleSet.class.isAssignableFrom(dataClass) ? new ExampleSetMetaData() : new MetaData(dataClass);
		md.addToHistory(output);
		output.deliverMD(md);
	}
}
