package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

/**
 * An atomic filter of a simple SOQL query: a field, a comparison operator and a value. For a set operator the value
 * is the comma separated list of values without the parentheses.
 */
public class AtomicExpression {

	private String name;
	private ComparisonOperator operator;
	private String value;

	public AtomicExpression(final String name, final ComparisonOperator operator, final String value) {
		this.name = name;
		this.operator = operator;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public ComparisonOperator getOperator() {
		return operator;
	}

	public void setOperator(final ComparisonOperator operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		if (operator.isSetOperator()) {
			return name + " " + operator.getValue() + " (" + value + ")";
		}
		return name + " " + operator.getValue() + " " + value;
	}
}
