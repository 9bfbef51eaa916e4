// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.tools.XMLException;

import org.w3c.dom.Element;

/**
 * A condition under which a parameter applies.
 */
public abstract class ParameterCondition {

	private static final String ATTRIBUTE_PARAMETER = "condition-parameter";

	protected ParameterHandler parameterHandler;
	protected String conditionParameter;
	private final boolean becomeMandatory;

	public ParameterCondition(ParameterHandler parameterHandler, boolean becomeMandatory) {
		this(parameterHandler, null, becomeMandatory);
	}

	public ParameterCondition(ParameterHandler parameterHandler, String conditionParameter, boolean becomeMandatory) {
		this.parameterHandler = parameterHandler;
		this.conditionParameter = conditionParameter;
		this.becomeMandatory = becomeMandatory;
	}

	public ParameterCondition(Element element) throws XMLException {
		String parameter = element.getAttribute(ATTRIBUTE_PARAMETER);
		this.conditionParameter = parameter.isEmpty() ? null : parameter;
		this.becomeMandatory = false;
	}

	public abstract boolean isConditionFullfilled();

	public boolean becomeMandatory() {
		return becomeMandatory;
	}

	/**
	 * Writes what the condition needs besides its parameter into the element.
	 */
	public void getDefinitionAsXML(Element element) {
		// the plain condition has nothing more to write
	}
}
