/*
 * Holds shared helpers for the Salesforce operators: a mapping from SOAP field types to value
 * types, UTC date formatters, the basic SOQL keyword list and the batch size MAX_ENTRIES used by
 * the delete and update operators.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.tools.Ontology;
import com.sforce.soap.partner.SoapType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.EnumMap;
import java.util.Map;
import java.util.TimeZone;

public class SalesforceTools {

    /**
     * Filled by the static block below; static initializers run in textual order, so the map
     * exists before the block puts entries into it.
     */
    private static final Map<SoapType, Integer> mappingSoapToValueTypes = new EnumMap<SoapType, Integer>(SoapType.class);

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own UTC instance of each
     * formatter.
     */
    public static final ThreadLocal<DateFormat> DATE_FORMATTER = ThreadLocal.withInitial(() -> initializeUTCDateFormat("yyyy-MM-dd"));

    public static final ThreadLocal<DateFormat> TIME_FORMATTER = ThreadLocal.withInitial(() -> initializeUTCDateFormat("HH:mm:ss.SSSX"));

    public static final ThreadLocal<DateFormat> DATETIME_FORMATTER = ThreadLocal.withInitial(() -> initializeUTCDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX"));


    /**
     * Returns the basic SOQL keywords.
     */
    public static final String[] getBasicSOQLDialect() {
        // A new array is built on every call, so callers may change it without affecting others;
        // several entries include an opening parenthesis.
        return new String[]{"SELECT", "WHERE", "FROM", "AND", "OR", "ORDER BY", "GROUP BY", "AS", "NULL",
                "LIMIT", "ASC", "DESC", "COUNT(", "COUNT()", "SUM(", "AVG(", "MAX(", "MIN(", "IN (", "NOT IN (",
                "INCLUDES (", "EXCLUDES (", "LIKE", "HAVING", "TYPEOF"};
    }

    /**
     * Batch size: the remover and updater never put more records than this into one API call.
     */
    public static final Integer MAX_ENTRIES = 200;

    static {
        mappingSoapToValueTypes.put(SoapType._boolean, Ontology.BINOMINAL);
        mappingSoapToValueTypes.put(SoapType._double, Ontology.REAL);
        mappingSoapToValueTypes.put(SoapType._int, Ontology.INTEGER);
        mappingSoapToValueTypes.put(SoapType.anyType, Ontology.POLYNOMINAL);
        mappingSoapToValueTypes.put(SoapType.base64Binary, Ontology.POLYNOMINAL);
        mappingSoapToValueTypes.put(SoapType.date, Ontology.DATE);
        mappingSoapToValueTypes.put(SoapType.dateTime, Ontology.DATE_TIME);
        mappingSoapToValueTypes.put(SoapType.ID, Ontology.POLYNOMINAL);
        mappingSoapToValueTypes.put(SoapType.string, Ontology.POLYNOMINAL);
        mappingSoapToValueTypes.put(SoapType.time, Ontology.TIME);
    }


    /**
     * Unmapped types, and also a null type since EnumMap.get returns null for it, fall back to
     * POLYNOMINAL.
     */
    public static int getValueTypeForSoapType(SoapType type) {
        Integer valueType = mappingSoapToValueTypes.get(type);
        if (valueType == null) {
            valueType = Ontology.POLYNOMINAL;
        }
        return valueType;
    }

    private static final DateFormat initializeUTCDateFormat(String pattern) {
        DateFormat format = new SimpleDateFormat(pattern);
        // Fixing the zone to UTC makes formatting independent of the default zone of the JVM.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
