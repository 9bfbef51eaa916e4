// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.example.utils;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;

import java.util.List;

/**
 * Builds an example set row by row.
 */
public class ExampleSetBuilder {

	private final ExampleTable table = new ExampleTable();
	private final Attributes attributes = new Attributes();

	ExampleSetBuilder(List<Attribute> attributeList) {
		for (Attribute attribute : attributeList) {
			table.addAttribute(attribute);
			attributes.addRegular(attribute);
		}
	}

	public ExampleSetBuilder withExpectedSize(int size) {
		return this;
	}

	public ExampleSetBuilder withRole(Attribute attribute, String role) {
		attributes.setSpecialAttribute(attribute, role);
		return this;
	}

	public ExampleSetBuilder addRow(double[] row) {
		table.addRow(row);
		return this;
	}

	public ExampleSet build() {
		return new ExampleSet(table, attributes);
	}
}
