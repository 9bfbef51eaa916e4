/*
 * Sort directions, each carrying a display label; fromString maps a label back to its constant.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

public enum SortingOrder {

	ASCENDING("A - Z"), DESCENDING("Z - A");

	private String value;

	SortingOrder(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Matches the label ignoring case, so "z - a" gives DESCENDING, while "DESCENDING" or null
	 * throws IllegalArgumentException.
	 */
	public static SortingOrder fromString(final String strValue) {
		if (strValue != null) {
			for (SortingOrder order : SortingOrder.values()) {
				if (strValue.equalsIgnoreCase(order.getValue())) {
					return order;
				}
			}
		}
		throw new IllegalArgumentException("No constant with text " + strValue + " found");
	}
}
