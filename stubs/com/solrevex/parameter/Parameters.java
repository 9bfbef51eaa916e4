// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The typed parameters of a parameter handler and the values set for them.
 */
public class Parameters {

	private final Map<String, ParameterType> types = new LinkedHashMap<>();
	private final Map<String, String> values = new HashMap<>();

	public Parameters(List<ParameterType> parameterTypes) {
		for (ParameterType type : parameterTypes) {
			types.put(type.getKey(), type);
		}
	}

	public ParameterType getParameterType(String key) {
		return types.get(key);
	}

	public List<ParameterType> getParameterTypes() {
		return new ArrayList<>(types.values());
	}

	/**
	 * Sets a value; {@code null} removes it so the default applies again.
	 */
	public void setParameter(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	/**
	 * Returns the value set, else the type's default, else {@code null} for an optional parameter.
	 *
	 * @throws UndefinedParameterError
	 * 		if a parameter that is not optional has neither value nor default
	 */
	public String getParameter(String key) throws UndefinedParameterError {
		String value = values.get(key);
		if (value != null) {
			return value;
		}
		ParameterType type = types.get(key);
		if (type == null) {
			return null;
		}
		String defaultValue = type.getDefaultValueAsString();
		if (defaultValue == null && !type.isOptional()) {
			throw new UndefinedParameterError(key);
		}
		return defaultValue;
	}
}
