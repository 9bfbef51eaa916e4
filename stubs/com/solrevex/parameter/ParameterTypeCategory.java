// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

import java.util.Arrays;

/**
 * A choice among fixed values; its value is the chosen value's name.
 */
public class ParameterTypeCategory extends ParameterType {

	private final String[] values;

	public ParameterTypeCategory(String key, String description, String[] values, int defaultIndex) {
		super(key, description);
		this.values = values;
		setDefaultValue(values.length > defaultIndex ? values[defaultIndex] : null);
	}

	public ParameterTypeCategory(String key, String description, String[] values, int defaultIndex, boolean expert) {
		this(key, description, values, defaultIndex);
		setExpert(expert);
	}

	public String[] getValues() {
		return values;
	}

	/**
	 * The index of a value given by name or by number, or -1.
	 */
	public int getIndex(String value) {
		int index = Arrays.asList(values).indexOf(value);
		if (index < 0 && value != null && value.matches("\\d+") && Integer.parseInt(value) < values.length) {
			index = Integer.parseInt(value);
		}
		return index;
	}
}
