// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.Arrays;

/**
 * Fulfilled where a parameter has one of the given values.
 */
public class EqualStringCondition extends ParameterCondition {

	private final String[] values;

	public EqualStringCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory,
								String... values) {
		super(handler, conditionParameter, becomeMandatory);
		this.values = values;
	}

	@Override
	public boolean isConditionFullfilled() {
		if (parameterHandler == null) {
			return true;
		}
		try {
			return Arrays.asList(values).contains(parameterHandler.getParameters().getParameter(conditionParameter));
		} catch (UndefinedParameterError e) {
			return false;
		}
	}
}
