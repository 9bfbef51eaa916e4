// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/**
 * Hands the meta data of an input port on to an output port.
 */
public class PassThroughRule implements MDTransformationRule {

	private final InputPort input;
	private final OutputPort output;

	public PassThroughRule(InputPort input, OutputPort output, boolean optional) {
		this.input = input;
		this.output = output;
	}

	@Override
	public void transformMD() {
		output.deliverMD(input.getMetaData());
	}
}
