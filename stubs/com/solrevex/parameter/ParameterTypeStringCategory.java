// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * A text parameter with suggested values.
 */
public class ParameterTypeStringCategory extends ParameterType {

	private final String[] values;

	public ParameterTypeStringCategory(String key, String description, String[] values) {
		this(key, description, values, null);
	}

	public ParameterTypeStringCategory(String key, String description, String[] values, String defaultValue) {
		super(key, description);
		this.values = values;
		setDefaultValue(defaultValue);
	}

	public String[] getValues() {
		return values;
	}
}
