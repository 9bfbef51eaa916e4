/*
 * Holds a parsed SOQLQuery for the simple query dialog and tells registered
 * SalesForceQueryEventListener instances which part of it changed. If the string given to the
 * constructor fails to parse, the query is left null. isSimpleQuery then returns false, and the
 * getters and setters for fields, object, filters, sorting, limit and conditions throw
 * IllegalStateException. Each setter changes the query in place and fires the event type for its
 * clause, except the OR and AND condition setters, which fire nothing. Between setUpdatingStart
 * and setUpdatingStop all events are dropped, and the stop call fires a single QUERY_CHANGED
 * instead.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model;

import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.event.SalesForceQueryEvent;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.event.SalesForceQueryEventListener;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.AtomicExpression;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.OrderBy;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.SOQLQuery;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.EventListenerList;

/**
 * The query content model which also manages all possible event listeners
 *
 */
public class SalesForceSimpleQueryModel {

    /**
     * Null when the string passed to the constructor failed to parse. setQueryString replaces it
     * only after a successful parse.
     */
    private SOQLQuery query;
    private final EventListenerList eventListener;

    /**
     * While true, fireEvent returns without notifying anyone, and events raised in that time are
     * not queued.
     */
    private AtomicBoolean isUpdating = new AtomicBoolean();

    /**
     * An unparsable string does not throw here. InvalidSOQLQuery is swallowed and the model starts
     * out not simple.
     */
    public SalesForceSimpleQueryModel(final String queryString) {
        try {
            query = new SOQLQuery(queryString);
        } catch (InvalidSOQLQuery e) {
            query = null;
        }
        eventListener = new EventListenerList();
    }

    /* PUBLIC */

    public void setQueryString(final String queryString) throws InvalidSOQLQuery {
        // If parsing throws InvalidSOQLQuery, the assignment never happens, so the previous query
        // stays and no event fires. A valid string also turns a non-simple model into a simple
        // one.
        query = new SOQLQuery(queryString);
        fireQueryChangedEvent();
    }

    public void registerEventListener(final SalesForceQueryEventListener listener) {
        // Listeners are stored under the SalesForceQueryEventListener class key, which fireEvent
        // matches on.
        eventListener.add(SalesForceQueryEventListener.class, listener);
    }

    public void removeEventListener(final SalesForceQueryEventListener listener) {
        eventListener.remove(SalesForceQueryEventListener.class, listener);
    }

    public boolean isSimpleQuery() {
        return query != null;
    }

    public String getQueryString() throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("not a simple query!");
        }
        return query.toString();
    }

    public List<String> getFields() throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("query is not a simple query!");
        }
        return query.getFields();
    }

    public void setFields(final List<String> fields) throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("query is not a simple query!");
        }
        query.setFields(fields);
        // Fires SELECT_CHANGED, the event type used for the field list.
        fireSelectedChangedEvent();
    }

    public String getObject() throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("query is not a simple query!");
        }
        return query.getObject();
    }

    public void setObject(final String object) throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("query is not a simple query!");
        }

        // Setting the current object again is a no-op with no event. object must not be null,
        // since equals is called on it.
        if (object.equals(query.getObject())) {
            return;
        }
        query.setObject(object);
        //ONLY Set 'ID' as default!
        query.setFields(Arrays.asList("Id"));
        // Only FROM_CHANGED fires, covering both the new object and the field list reset to Id.
        fireFromChangedEvent();
    }

    public List<AtomicExpression> getFilters() throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("query is not a simple query!");
        }
        return query.getAtomicExpressions();
    }

    public void setSorting(final List<OrderBy> sorting) throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("query is not a simple query!");
        }
        query.setOrderBy(sorting);
        fireOrderByChangedEvent();
    }

    public List<OrderBy> getSorting() throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("query is not a simple query!");
        }
        return query.getOrderBy();
    }

    public void setFilters(final List<AtomicExpression> filters) throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("query is not a simple query!");
        }
        query.setAtomicExpression(filters);
        fireWhereChangedEvent();
    }

    public Integer getLimit() throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("query is not a simple query!");
        }
        return query.getLimit();
    }

    public void setLimit(final int limit) throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("query is not a simple query!");
        }
        // Fires LIMIT_CHANGED. The parameter is a primitive int, so this setter can't store null,
        // even though getLimit returns an Integer.
        query.setLimit(limit);
        fireLimitChangedEvent();
    }

    public boolean isOrCondition() throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("not a simple query!");
        }
        return query.isOrCondition();
    }

    public boolean isAndCondition() throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("not a simple query!");
        }
        return query.isAndCondition();
    }

    public void setOrCondition(final boolean orCondition) throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("not a simple query!");
        }
        // Unlike the clause setters, this fires no event.
        query.setOrCondition(orCondition);
    }

    public void setAndCondition(final boolean andCondition) throws IllegalStateException {
        if (!isSimpleQuery()) {
            throw new IllegalStateException("not a simple query!");
        }
        // Also fires no event.
        query.setAndCondition(andCondition);
    }

    /**
     * Pair this with setUpdatingStop to batch several setters into one notification. Events fired
     * in between are discarded.
     */
    public void setUpdatingStart() {
        isUpdating.set(true);
    }

    public void setUpdatingStop() {
        isUpdating.set(false);
        // Fires QUERY_CHANGED even when no start call came first; the event stands in for
        // everything dropped during the update.
        fireQueryChangedEvent();
    }

    /* PRIVATE */
    private void fireQueryChangedEvent() {
        fireEvent(SalesForceQueryEvent.EventType.QUERY_CHANGED);
    }

    private void fireLimitChangedEvent() {
        fireEvent(SalesForceQueryEvent.EventType.LIMIT_CHANGED);
    }

    private void fireFromChangedEvent() {
        fireEvent(SalesForceQueryEvent.EventType.FROM_CHANGED);
    }

    private void fireSelectedChangedEvent() {
        fireEvent(SalesForceQueryEvent.EventType.SELECT_CHANGED);
    }

    private void fireWhereChangedEvent() {
        fireEvent(SalesForceQueryEvent.EventType.WHERE_CHANGED);
    }

    private void fireOrderByChangedEvent() {
        fireEvent(SalesForceQueryEvent.EventType.ORDERBY_CHANGED);
    }

    private void fireEvent(final SalesForceQueryEvent.EventType type) {
        // Events are dropped while updating. The AtomicBoolean makes a flag set on one thread
        // visible on another.
        if (isUpdating.get()) {
            return;
        }
        // getListenerList returns alternating class and listener entries, so the loop walks the
        // pairs backwards from the last one. The most recently registered listener is therefore
        // notified first, and each listener gets its own event object.
        Object[] listeners = eventListener.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == SalesForceQueryEventListener.class) {
                SalesForceQueryEvent e = new SalesForceQueryEvent(type);
                ((SalesForceQueryEventListener) listeners[i + 1]).modelChanged(e);
            }
        }
    }

}
