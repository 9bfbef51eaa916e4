// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.quickfix;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/**
 * Connects an output port to an input port.
 */
public class ConnectToQuickFix implements QuickFix {

	private final InputPort input;
	private final OutputPort output;

	public ConnectToQuickFix(InputPort input, OutputPort output) {
		this.input = input;
		this.output = output;
	}

	@Override
	public void apply() {
		output.connectTo(input);
	}
}
