// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ExecutionUnit;

/**
 * Runs the meta data transformation of a subprocess.
 */
public class SubprocessTransformRule implements MDTransformationRule {

	private final ExecutionUnit unit;

	public SubprocessTransformRule(ExecutionUnit unit) {
		this.unit = unit;
	}

	@Override
	public void transformMD() {
		unit.transformMetaData();
	}
}
