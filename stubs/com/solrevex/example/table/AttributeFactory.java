// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;

/**
 * Creates attributes.
 */
public final class AttributeFactory {

	private AttributeFactory() {
	}

	public static Attribute createAttribute(String name, int valueType) {
		return new Attribute(name, valueType);
	}
}
