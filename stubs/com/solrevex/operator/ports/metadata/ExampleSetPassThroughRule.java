// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/**
 * Hands example set meta data from an input to an output port, changed by {@link #modifyMetaData}.
 */
public class ExampleSetPassThroughRule implements MDTransformationRule {

	private final InputPort input;
	private final OutputPort output;

	public ExampleSetPassThroughRule(InputPort input, OutputPort output, Object attributeRelation) {
		this.input = input;
		this.output = output;
	}

	@Override
	public void transformMD() {
		MetaData md = input.getMetaData();
		if (md instanceof ExampleSetMetaData) {
			md = modifyMetaData(((ExampleSetMetaData) md).copy());
		}
		output.deliverMD(md);
	}

	public MetaData modifyMetaData(MetaData metaData) {
		return metaData;
	}
}
