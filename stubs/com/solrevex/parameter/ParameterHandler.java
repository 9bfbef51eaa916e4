// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * Something that has parameters, such as an operator.
 */
public interface ParameterHandler {

	Parameters getParameters();
}
