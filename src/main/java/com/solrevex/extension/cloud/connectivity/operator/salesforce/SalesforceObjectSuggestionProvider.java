package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.extension.cloud.connectivity.connection.util.CachedSalesforceConnection;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;
import com.sforce.ws.ConnectionException;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * A {@link SuggestionProvider} that supplies suggestions for Salesforce objects.
 */
public class SalesforceObjectSuggestionProvider implements SuggestionProvider<String> {

    private final Operator operator;

    /**
     * Constructs a new SalesforceObjectSuggestionProvider. It is configured via the operator
     * parameters to connect to the correct Salesforce instance.
     *
     * @param operator the operator defining the parameters.
     */
    public SalesforceObjectSuggestionProvider(Operator operator) {
        this.operator = operator;
    }

    /**
     * Looks up Salesforce objects associated with the operator defined in the constructor.
     *
     * @param op the operator which has the {@link #SalesforceObjectSuggestionProvider(Operator)}
     * @param p  the progress listener
     * @return a list with all usable salesforce objects
     */
    @Override
    public List<String> getSuggestions(Operator op, ProgressListener p) {
        if (operator instanceof SalesforceOperator) {
            CachedSalesforceConnection connection = (((SalesforceOperator) operator).getCachedConnection());
            try {
                connection.connect();
                return connection.getGlobalObjectNames();
            } catch (ConnectionException | UserError e) {
                LogService.getRoot().log(Level.FINE, e, () -> "Failed to look up global SalesForce object names.");
            }
        }
        return Collections.emptyList();
    }

    @Override
    public ResourceAction getAction() {
        return null;
    }
}
