// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.quickfix;

/**
 * A change that mends a setup error.
 */
public interface QuickFix {

	void apply();
}
