// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;

import java.util.Collections;

/**
 * Requires the meta data at an input port to be of the expected kind.
 */
public class SimplePrecondition {

	private final InputPort port;
	private final MetaData expected;

	public SimplePrecondition(InputPort port, ExampleSetMetaData expected) {
		this.port = port;
		this.expected = expected;
	}

	/**
	 * Adds an error to the port if the received meta data is not of the expected class.
	 */
	public void check(MetaData received) {
		if (received != null && !expected.getClass().isInstance(received)) {
			port.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, port, Collections.emptyList(),
					"expected", expected.getObjectClass().getSimpleName(), received.getObjectClass().getSimpleName()));
		}
	}
}
