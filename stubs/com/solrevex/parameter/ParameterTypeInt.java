// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * A whole number within bounds.
 */
public class ParameterTypeInt extends ParameterType {

	private final int min;
	private final int max;

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue, boolean expert) {
		super(key, description);
		this.min = min;
		this.max = max;
		setDefaultValue(defaultValue);
		setExpert(expert);
	}

	public int getMinValue() {
		return min;
	}

	public int getMaxValue() {
		return max;
	}
}
