/*
 * Holds the free-text SOQL query of the advanced editor and notifies registered listeners on every
 * change. Listeners are kept in a Swing EventListenerList keyed by the listener interface.
 * setQuery stores the text and fires a QUERY_CHANGED event, even when the new text equals the old
 * one.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model;

import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.event.SalesForceQueryEvent;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.event.SalesForceQueryEventListener;

import javax.swing.event.EventListenerList;

public class SalesForceAdvancedQueryModel {

    private String query;

    private final EventListenerList eventListener;

    public SalesForceAdvancedQueryModel(String query) {
        this.query = query;
        this.eventListener = new EventListenerList();
    }

    public void registerEventListener(SalesForceQueryEventListener listener) {
        eventListener.add(SalesForceQueryEventListener.class, listener);
    }

    public void removeEventListener(SalesForceQueryEventListener listener) {
        eventListener.remove(SalesForceQueryEventListener.class, listener);
    }

    public void setQuery(String query) {
        this.query = query;
        fireQueryChangedEvent();
    }

    public String getQuery() {
        return query;
    }

    private void fireQueryChangedEvent() {
        fireEvent(SalesForceQueryEvent.EventType.QUERY_CHANGED);
    }

    private void fireEvent(SalesForceQueryEvent.EventType type) {
        Object[] listeners = eventListener.getListenerList();
        // The list is a flat array of class and listener pairs, so stepping back by two visits
        // each listener from last registered to first, and each one gets its own event object.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == SalesForceQueryEventListener.class) {
                SalesForceQueryEvent e = new SalesForceQueryEvent(type);
                ((SalesForceQueryEventListener) listeners[i + 1]).modelChanged(e);
            }
        }
    }

}
