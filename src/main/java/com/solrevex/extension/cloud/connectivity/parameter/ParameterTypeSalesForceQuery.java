package com.solrevex.extension.cloud.connectivity.parameter;

import com.solrevex.parameter.ParameterTypeString;

/**
 * A parameter holding a Salesforce SOQL query. It is edited with the Salesforce query dialog, see
 * {@link com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value.SalesForceQueryValueCellEditor}.
 */
public class ParameterTypeSalesForceQuery extends ParameterTypeString {

	/**
	 * @param key
	 *            the parameter key
	 * @param description
	 *            the parameter description
	 * @param optional
	 *            whether the parameter may be left empty
	 */
	public ParameterTypeSalesForceQuery(String key, String description, boolean optional) {
		super(key, description, optional);
	}
}
