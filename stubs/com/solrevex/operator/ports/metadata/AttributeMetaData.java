// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.metadata;

/**
 * Meta data of one attribute: its name and value type.
 */
public class AttributeMetaData {

	private final String name;
	private final int valueType;

	public AttributeMetaData(String name, int valueType) {
		this.name = name;
		this.valueType = valueType;
	}

	public String getName() {
		return name;
	}

	public int getValueType() {
		return valueType;
	}
}
