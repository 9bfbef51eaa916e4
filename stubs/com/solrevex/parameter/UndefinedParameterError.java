// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/**
 * A parameter that must be set has no value.
 */
public class UndefinedParameterError extends UserError {

	private static final long serialVersionUID = 1L;

	private final String key;

	public UndefinedParameterError(String key) {
		this(key, null);
	}

	public UndefinedParameterError(String key, Operator operator) {
		super(operator, "undefined_parameter", key);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
