package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

/**
 * A sort key of a simple SOQL query: a field and its sorting order.
 */
public class OrderBy {

	private String field;
	private SortingOrder order;

	public OrderBy(final String field, final SortingOrder order) {
		this.field = field;
		this.order = order;
	}

	public String getField() {
		return field;
	}

	public void setField(final String field) {
		this.field = field;
	}

	public SortingOrder getOrder() {
		return order;
	}

	public void setOrder(final SortingOrder order) {
		this.order = order;
	}

	@Override
	public String toString() {
		return field + (order == SortingOrder.DESCENDING ? " DESC" : " ASC");
	}
}
