// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * A true/false parameter.
 */
public class ParameterTypeBoolean extends ParameterType {

	public ParameterTypeBoolean(String key, String description, boolean defaultValue) {
		super(key, description);
		setDefaultValue(defaultValue);
	}

	public ParameterTypeBoolean(String key, String description, boolean defaultValue, boolean expert) {
		this(key, description, defaultValue);
		setExpert(expert);
	}
}
