// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.tools.config;

import com.solrevex.parameter.ParameterTypeString;

/**
 * The deprecated parameter naming a configurable (the connection storage that came before connections).
 */
public class ParameterTypeConfigurable extends ParameterTypeString {

	private final String typeId;

	public ParameterTypeConfigurable(String key, String description, String typeId) {
		super(key, description, true);
		this.typeId = typeId;
	}

	public String getTypeId() {
		return typeId;
	}
}
