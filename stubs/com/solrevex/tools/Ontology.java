// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools;

/**
 * The value types of attributes and how they nest.
 */
public final class Ontology {

	public static final int ATTRIBUTE_VALUE = 0;
	public static final int NOMINAL = 1;
	public static final int NUMERICAL = 2;
	public static final int INTEGER = 3;
	public static final int REAL = 4;
	public static final int POLYNOMINAL = 5;
	public static final int BINOMINAL = 6;
	public static final int DATE_TIME = 7;
	public static final int DATE = 8;
	public static final int TIME = 9;

	/** Parent of each value type, by value type. */
	private static final int[] PARENTS = {-1, ATTRIBUTE_VALUE, ATTRIBUTE_VALUE, NUMERICAL, NUMERICAL, NOMINAL, NOMINAL,
			ATTRIBUTE_VALUE, DATE_TIME, DATE_TIME};

	public static final OntologyValueTypes ATTRIBUTE_VALUE_TYPE = new OntologyValueTypes(PARENTS);

	private Ontology() {
	}
}
