/*
 * Carries which part of a Salesforce query changed, as one of six event types, from a model to its
 * listeners.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.event;

public class SalesForceQueryEvent {

	public enum EventType { FROM_CHANGED, SELECT_CHANGED, WHERE_CHANGED, ORDERBY_CHANGED, LIMIT_CHANGED, QUERY_CHANGED }
	
	private EventType type;
	
	public SalesForceQueryEvent(EventType type) {
		this.type = type;
	}
	
	public EventType getEventType() {
		return type;
	}
	
}
