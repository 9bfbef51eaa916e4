// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * A whole number within bounds.
 */
public class ParameterTypeInt extends ParameterType {

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue, boolean expert) {
		super(key, description);
		setDefaultValue(defaultValue);
		setExpert(expert);
	}
}
