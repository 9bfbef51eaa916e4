package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

/**
 * Exception for an invalid SOQL query.
 *
 */
public class InvalidSOQLQuery extends Exception {

    private static final long serialVersionUID = 8634742930394337882L;

    /**
     * @param message The exceptions message.
     */
    public InvalidSOQLQuery(String message) {
        super(message);
    }
}
