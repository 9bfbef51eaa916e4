// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.operator.ports.quickfix;

import com.solrevex.operator.Operator;

/**
 * Points the user at a parameter to set; applying it clears the parameter so its default is used.
 */
public class ParameterSettingQuickFix implements QuickFix {

	private final Operator operator;
	private final String parameterKey;

	public ParameterSettingQuickFix(Operator operator, String parameterKey) {
		this.operator = operator;
		this.parameterKey = parameterKey;
	}

	@Override
	public void apply() {
		operator.setParameter(parameterKey, null);
	}
}
