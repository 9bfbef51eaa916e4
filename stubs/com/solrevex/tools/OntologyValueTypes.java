// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools;

/**
 * The tree of value types.
 */
public class OntologyValueTypes {

	private final int[] parents;

	OntologyValueTypes(int[] parents) {
		this.parents = parents;
	}

	/**
	 * Whether the type is the parent type or lies below it.
	 */
	public boolean isA(int type, int parent) {
		for (int t = type; t >= 0 && t < parents.length; t = parents[t]) {
			if (t == parent) {
				return true;
			}
		}
		return false;
	}
}
