/*
 * Maps each SOQL comparison operator to its query text and flags the four set operators: includes,
 * excludes, in and not in. fromString reverses the mapping.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

/**
 * Enumeration for comparison operators in a SOQL query
 *
 */
public enum ComparisonOperator {
    EQUAL("=", false),
    NEQUAL("!=", false),
    GREATER(">", false),
    GEQ(">=", false),
    LESSER("<", false),
    LEQ("<=", false),
    LIKE("like", false),
    INCLUDES("includes", true),
    EXCLUDES("excludes", true),
    IN("in", true),
    NOTIN("not in", true);

    /**
     * The exact text written in a query, which fromString matches against.
     */
    private String value;
    private boolean isSetOperator;

    ComparisonOperator(String value, boolean isSetOperator) {
        this.value = value;
        this.isSetOperator = isSetOperator;
    }

    public String getValue() {
        return value;
    }

    public boolean isSetOperator() { return isSetOperator; }

    /**
     * Matches text against each constant's query text, ignoring case, so "NOT IN" returns NOTIN.
     * Null or unmatched text throws IllegalArgumentException instead of returning null.
     */
    public static ComparisonOperator fromString(String strValue) {
        if (strValue != null) {
            for (ComparisonOperator op : ComparisonOperator.values()) {
                if (strValue.equalsIgnoreCase(op.getValue())) {
                    return op;
                }
            }
        }
        throw new IllegalArgumentException("No constant with text " + strValue + " found");
    }
}
