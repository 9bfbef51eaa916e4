package com.solrevex.extension.cloud.connectivity.operator.google.drive.scope;

import com.solrevex.extension.cloud.connectivity.operator.google.GoogleOAuth;
import com.solrevex.io.process.XMLTools;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.XMLException;

import org.w3c.dom.Element;

/**
 * Condition monitor the two scope types and determines the visibility of if another parameter.
 *
 */
public class GoogleDriveEqualScopeCondition extends ParameterCondition {

	private static final String ELEMENT_VALUES = "Values";
	private static final String ELEMENT_VALUE = "Value";

	private String[] scopes;

	/**
	 * Creates the condition from XML
	 *
	 * @param element
	 * 		the element
	 * @throws XMLException
	 * 		in case parsing fails
	 */
	public GoogleDriveEqualScopeCondition(Element element) throws XMLException {
		super(element);
		Element valuesElement = XMLTools.getChildElement(element, ELEMENT_VALUES, true);
		scopes = XMLTools.getChildTagsContentAsStringArray(valuesElement, ELEMENT_VALUE);
	}


	/**
	 * Creates a {@link ParameterCondition} which fulfills if a parameter has one of the parameter given by {@code
	 * values}.
	 *
	 * @param parameterHandler
	 * 		the parameter handler which has the parameters used by the callback function; must not be {@code null}
	 * @param conditionParameterKey
	 * 		the key used to handle the conditioned parameter
	 * @param becomeMandatory
	 * 		if the end result has preference over {@code ParameterType#isExpert()}, i.e. it is more important to be
	 * 		enabled than being "expert"
	 * @param values
	 * 		the values for which this condition should be fulfilled
	 */
	public GoogleDriveEqualScopeCondition(ParameterHandler parameterHandler, String conditionParameterKey,
										  boolean becomeMandatory, String... values) {
		super(parameterHandler, conditionParameterKey, becomeMandatory);
		this.scopes = values;
	}

	@Override
	public boolean isConditionFullfilled() {
		boolean equals = false;
		String accessScopes;
		try {
			accessScopes = GoogleOAuth.extractAccessScopesFromUserToken(parameterHandler.getParameters().getParameter(conditionParameter));
		} catch (UndefinedParameterError e) {
			//ignore exception and return
			return false;
		}
		for (String scope : scopes) {
			equals |= scope.equals(accessScopes);
		}
		return equals;
	}

	@Override
	public void getDefinitionAsXML(Element element) {
		Element valuesElement = XMLTools.addTag(element, ELEMENT_VALUES);
		for (String value : scopes) {
			XMLTools.addTag(valuesElement, ELEMENT_VALUE, value);
		}
	}

}
