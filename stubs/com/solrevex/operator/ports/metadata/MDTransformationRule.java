// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.metadata;

/**
 * One step of an operator's meta data transformation.
 */
@FunctionalInterface
public interface MDTransformationRule {

	void transformMD();
}
