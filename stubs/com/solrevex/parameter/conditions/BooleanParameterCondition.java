// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Fulfilled where a boolean parameter has the given value.
 */
public class BooleanParameterCondition extends ParameterCondition {

	private final boolean conditionValue;

	public BooleanParameterCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory,
									 boolean conditionValue) {
		super(handler, conditionParameter, becomeMandatory);
		this.conditionValue = conditionValue;
	}

	@Override
	public boolean isConditionFullfilled() {
		if (parameterHandler == null) {
			return true;
		}
		try {
			return Boolean.parseBoolean(parameterHandler.getParameters().getParameter(conditionParameter)) == conditionValue;
		} catch (UndefinedParameterError e) {
			return false;
		}
	}
}
