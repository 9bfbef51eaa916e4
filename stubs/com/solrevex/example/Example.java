// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.example;

import com.solrevex.example.table.ExampleTable;

/**
 * One row of an example set.
 */
public class Example {

	private final ExampleTable table;
	private final int row;

	public Example(ExampleTable table, int row) {
		this.table = table;
		this.row = row;
	}

	public double getValue(Attribute attribute) {
		return table.getValue(row, attribute.getTableIndex());
	}

	public void setValue(Attribute attribute, double value) {
		table.setValue(row, attribute.getTableIndex(), value);
	}

	/**
	 * The nominal value, or "?" where it is missing.
	 */
	public String getNominalValue(Attribute attribute) {
		double value = getValue(attribute);
		return Double.isNaN(value) ? "?" : attribute.getMapping().mapIndex((int) value);
	}
}
