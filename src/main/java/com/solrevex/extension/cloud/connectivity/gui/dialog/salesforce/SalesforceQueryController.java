/*
 * Coordinates the Salesforce query dialog between a simple form editor and an advanced free-text
 * SOQL editor, and keeps the simple and advanced query models in step with the dialog. The
 * constructor starts a worker thread that opens the operator's cached connection. When that
 * finishes, the Swing event thread loads the global object names and picks the first editor.
 * Switching editors either validates the form or parses the typed text, then copies the query
 * across models. The connection and connecting flag are shared between the worker and the event
 * thread, hence volatile and atomic.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce;

import com.solrevex.extension.cloud.connectivity.connection.util.CachedSalesforceConnection;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model.SalesForceAdvancedQueryModel;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model.SalesForceSimpleQueryModel;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesforceOperator;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.AtomicExpression;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.CustomErrorListener;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.OrderBy;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.SOQLQuery;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.salesforce.soql.SOQLParser;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.sforce.ws.ConnectionException;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class SalesforceQueryController {

    /**
     * Names the editor the dialog shows; mode stays null until the first switch, so toggleGUIMode
     * does nothing before then.
     */
    protected enum GUIMode {
        SIMPLE, ADVANCED
    }

    private final SalesForceSimpleQueryModel simpleModel;
    private final SalesForceAdvancedQueryModel advancedModel;
    private final SalesForceQueryDialog dialog;

    private GUIMode mode;

    /**
     * Starts true in the constructor so the event thread sees a connection in progress before the
     * worker runs; cleared once the connect attempt ends, whether it succeeded or failed.
     */
    private final AtomicBoolean isConnecting;

    /**
     * Written by the worker thread and read from the event thread; stays null when the operator is
     * not a SalesforceOperator.
     */
    private volatile CachedSalesforceConnection connection;

    public SalesforceQueryController(SalesForceSimpleQueryModel simpleModel, SalesForceAdvancedQueryModel advancedModel,
                                     SalesForceQueryDialog dialog, Operator operator) {
        // The operator is not checked: a null or non-Salesforce operator leaves connection null,
        // and the dialog then falls back to the advanced editor.
        if (simpleModel == null) {
            throw new IllegalArgumentException("simpleModel must not be null!");
        }
        if (advancedModel == null) {
            throw new IllegalArgumentException("advancedModel must not be null!");
        }
        if (dialog == null) {
            throw new IllegalArgumentException("dialog must not be null!");
        }
        this.simpleModel = simpleModel;
        this.advancedModel = advancedModel;
        this.dialog = dialog;
        this.isConnecting = new AtomicBoolean(true);
        new Thread(() -> {
            try {
                isConnecting.set(true);
                if (operator instanceof SalesforceOperator) {
                    connection = ((SalesforceOperator) operator).getCachedConnection();
                    connection.connect();
                }
            } catch (UserError | ConnectionException e) {
                LogService.getRoot().log(Level.WARNING,
                        "Failed to retrieve Salesforce metadata.",
                        e);
            } finally {
                // Cleared before the metadata step below, so switchToInitialGUI decides only on
                // whether the connection actually came up.
                isConnecting.set(false);
            }

            if (connection != null) {
                if (connection.isConnected()) {
                    try {
                        List<String> globalObjectNames = connection.getGlobalObjectNames();
                        // Dialog updates are posted to the event thread, and the object names
                        // reach the dialog before the initial editor is chosen.
                        SwingUtilities.invokeLater(() -> {
                            dialog.setGlobalObjects(globalObjectNames);
                            switchToInitialGUI();
                        });
                    } catch (ConnectionException e) {
                        LogService.getRoot().log(Level.WARNING,
                                "Failed to retrieve Salesforce metadata.",
                                e);
                        // Without metadata the advanced editor is chosen directly instead of going
                        // through switchToInitialGUI.
                        SwingUtilities.invokeLater(this::switchToAdvancedGUI);
                    }
                }
            }
            // Covers a missing or failed connection; with isConnecting already false,
            // switchToInitialGUI then always chooses the advanced editor.
            if (!isConnectionAvailable()) {
                SwingUtilities.invokeLater(this::switchToInitialGUI);
            }
        }).start();
    }

    /**
     * Returns the field names of the given object from the cached connection, or null when there
     * is no connection or the lookup throws a ConnectionException.
     */
    public List<String> getMappingObjectToFields(String object) {
        List<String> mappingList = null;
        if (connection != null) {
            try {
                mappingList = connection.getFieldNames(object);
            } catch (ConnectionException e) {
                // no field names available, null is returned
            }
        }
        return mappingList;
    }

    public boolean isConnectionAvailable() {
        return connection != null && connection.isConnected();
    }

    public boolean isConnecting() {
        return this.isConnecting.get();
    }

    /**
     * The simple editor is chosen only when the simple model reports a simple query and a
     * connection is still in progress or up; a failed connection or a non-simple query leads to
     * the advanced editor.
     */
    public void switchToInitialGUI() {
        if ((isConnecting() || isConnectionAvailable()) && simpleModel.isSimpleQuery()) {
            switchToSimpleGUI();
        } else {
            switchToAdvancedGUI();
        }
    }

    /**
     * May leave the editor unchanged: from simple it stays while connecting or on invalid form
     * input, and from advanced it stays when the text cannot be loaded into the simple model and a
     * connection exists.
     */
    public void toggleGUIMode() {
        if (mode == GUIMode.SIMPLE) {
            if (isConnecting()) {
                switchToSimpleGUI();
            } else if (!isConnectionAvailable()) {
                switchToAdvancedGUI();
            } else {
                String errorMessage = checkSimpleModeValidity();
                if (errorMessage != null) {
                    dialog.showSimpleError(errorMessage);
                    switchToSimpleGUI();
                } else {
                    // Validation passed and has already written the form into the simple model, so
                    // its query string is copied to the advanced model and any earlier error is
                    // cleared.
                    advancedModel.setQuery(simpleModel.getQueryString());
                    dialog.showSimpleError(null);
                    switchToAdvancedGUI();
                }
            }
        } else if (mode == GUIMode.ADVANCED) {
            try {
                String advancedQuery = dialog.getAdvancedQuery();
                // A blank advanced query is replaced by a default Contact query so the simple
                // editor opens with something to show.
                if("".equals(advancedQuery.trim())) {
                    simpleModel.setQueryString("SELECT FirstName, LastName FROM Contact");
                    switchToSimpleGUI();
                } else {
                    simpleModel.setQueryString(advancedQuery);
                    switchToSimpleGUI();
                }
            } catch (InvalidSOQLQuery e) {
                if (isConnectionAvailable()) {
                    // Parses the text again to tell a valid SOQL query that the simple editor
                    // cannot express from text that is not valid SOQL at all; each case gets its
                    // own message.
                    boolean validQuery = SOQLQuery.isValidQuery(dialog.getAdvancedQuery());
                    if (validQuery) {
                        dialog.showAdvancedError(I18N.getErrorMessage("error.salesforce.advanced_dialog.no_simple_query.label"));
                    } else {
                        dialog.showAdvancedError(I18N.getErrorMessage("error.salesforce.advanced_dialog.broken_query.label"));
                    }
                    switchToAdvancedGUI();
                } else {
                    // With no connection the simple editor opens anyway, even though the query was
                    // not loaded into it.
                    switchToSimpleGUI();
                }
            }
        }
    }

    public String getSelectedObject() {
        return dialog.getSelectedObject();
    }

    public boolean isSimpleGUIMode() {
        return mode == GUIMode.SIMPLE;
    }

    /**
     * Validates the form in a fixed order and returns the first failure's message, or null. Only
     * when every check passes is the form written into the simple model, so a successful call is
     * also a commit.
     */
    private String checkSimpleModeValidity() {
        String selectedObject = dialog.getSelectedObject();
        List<String> selectedFields = dialog.getSelectedFields();
        List<AtomicExpression> filters = dialog.getFilters();
        List<OrderBy> sorting = dialog.getSorting();
        boolean logicAnd = dialog.isWhereLogicSetToAnd();
        Integer limit = dialog.getLimitOrNull();

        if (selectedObject == null || "".equals(selectedObject.trim())) {
            return I18N.getErrorMessage("error.salesforce.simple_dialog.invalid_object.label");
        }
        if (selectedFields.isEmpty()) {
            return I18N.getErrorMessage("error.salesforce.simple_dialog.invalid_fields.label");
        }
        for (AtomicExpression filter : filters) {
            String name = filter.getName();
            String value = filter.getValue();
            // Names must start with a letter followed by letters, digits, underscores or dots, so
            // Account.Name passes while 1Name or a null name fails.
            if (name == null || !name.matches("[a-zA-Z](\\w|\\.|_)*")) {
                return I18N.getErrorMessage("error.salesforce.simple_dialog.filter_invalid_name.label", name);
            } else if (value == null || "".equals(value.trim())) {
                return I18N.getErrorMessage("error.salesforce.simple_dialog.filter_invalid_value.label", name);
            } else {
                // Each value is parsed on its own with a fresh listener; set operators expect a
                // value list, others a single value, and a parse error is reported with the filter
                // name and the listener's exception message.
                CustomErrorListener errorListener = new CustomErrorListener();
                SOQLParser parser = SOQLQuery.createSOQLParser(value, errorListener);
                if (filter.getOperator().isSetOperator()) {
                    parser.simpleSetvaluelistEOF();
                } else {
                    parser.valueEOF();
                }
                if (errorListener.containsError()) {
                    return I18N.getErrorMessage("error.salesforce.simple_dialog.filter_invalid_value_detail.label",
                            name, errorListener.getException().getMessage());
                }
            }
        }
        for (OrderBy sort : sorting) {
            String field = sort.getField();
            if (field == null || !field.matches("[a-zA-Z](\\w|\\.|_)*")) {
                return I18N.getErrorMessage("error.salesforce.simple_dialog.sort_invalid_name.label", field);
            }
        }

        // A null limit is reported as invalid; object, fields, filters and sorting have all passed
        // by this point.
        if(limit == null) {
            return I18N.getErrorMessage("error.salesforce.simple_dialog.invalid_limit.label");
        }

        // The setters run only after every check has passed, between setUpdatingStart and
        // setUpdatingStop, so a failing form leaves the model untouched.
        simpleModel.setUpdatingStart();
        simpleModel.setAndCondition(logicAnd);
        simpleModel.setObject(selectedObject);
        simpleModel.setFields(selectedFields);
        simpleModel.setFilters(filters);
        simpleModel.setSorting(sorting);
        simpleModel.setLimit(limit);
        simpleModel.setUpdatingStop();
        return null;
    }

    /**
     * The dialog is switched before mode is recorded, so mode names the editor last requested from
     * the dialog.
     */
    private void switchToSimpleGUI() {
        dialog.switchToSimpleGUI();
        mode = GUIMode.SIMPLE;
    }

    private void switchToAdvancedGUI() {
        dialog.switchToAdvancedGUI();
        mode = GUIMode.ADVANCED;
    }

    /**
     * In simple mode this runs the full validation, which also commits the form into the simple
     * model on success; advanced mode reports nothing.
     */
    public String getErrorMessageOrNull() {
        return mode == GUIMode.SIMPLE ? checkSimpleModeValidity() : null;
    }

    /**
     * Syncs the advanced model from whichever editor is active; setQuery then notifies its
     * listeners with a QUERY_CHANGED event.
     */
    public void updateAdvancedQuery() {
        if(mode == GUIMode.SIMPLE) {
            advancedModel.setQuery(simpleModel.getQueryString());
        } else {
            advancedModel.setQuery(dialog.getAdvancedQuery());
        }
    }
}
