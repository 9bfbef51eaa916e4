// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * A text parameter.
 */
public class ParameterTypeString extends ParameterType {

	public ParameterTypeString(String key, String description, boolean optional) {
		super(key, description);
		setOptional(optional);
	}

	public ParameterTypeString(String key, String description, boolean optional, boolean expert) {
		this(key, description, optional);
		setExpert(expert);
	}

	public ParameterTypeString(String key, String description, String defaultValue, boolean expert) {
		this(key, description, true, expert);
		setDefaultValue(defaultValue);
	}
}
