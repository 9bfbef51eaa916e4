// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of data behind example sets, one double per attribute.
 */
public class ExampleTable {

	private int columns;
	private final List<double[]> rows = new ArrayList<>();

	/**
	 * Adds a column for the attribute (missing in every row) and returns its index.
	 */
	public int addAttribute(Attribute attribute) {
		attribute.setTableIndex(columns++);
		for (int i = 0; i < rows.size(); i++) {
			double[] row = Arrays.copyOf(rows.get(i), columns);
			row[columns - 1] = Double.NaN;
			rows.set(i, row);
		}
		return attribute.getTableIndex();
	}

	public void addRow(double[] row) {
		rows.add(Arrays.copyOf(row, columns));
	}

	public int size() {
		return rows.size();
	}

	public double getValue(int row, int column) {
		return rows.get(row)[column];
	}

	public void setValue(int row, int column, double value) {
		rows.get(row)[column] = value;
	}
}
