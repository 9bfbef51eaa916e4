// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.example;

import com.solrevex.example.table.NominalMapping;
import com.solrevex.tools.Ontology;

/**
 * A column of an example set: its name, value type and, for nominal values, the mapping of the
 * values to numbers.
 */
public class Attribute {

	private final String name;
	private final int valueType;
	private final NominalMapping mapping = new NominalMapping();
	private int tableIndex = -1;

	public Attribute(String name, int valueType) {
		this.name = name;
		this.valueType = valueType;
	}

	public String getName() {
		return name;
	}

	public int getValueType() {
		return valueType;
	}

	public NominalMapping getMapping() {
		return mapping;
	}

	public boolean isNominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL);
	}

	public boolean isNumerical() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL);
	}

	public boolean isDateTime() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME);
	}

	public int getTableIndex() {
		return tableIndex;
	}

	public void setTableIndex(int tableIndex) {
		this.tableIndex = tableIndex;
	}

	@Override
	public String toString() {
		return name;
	}
}
