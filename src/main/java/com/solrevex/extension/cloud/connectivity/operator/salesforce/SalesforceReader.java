/*
 * Runs the SOQL query from the parameters against Salesforce and turns the returned records into
 * an example set, one row per record. At metadata time generateMetaData parses the query text to
 * predict the columns, looks up their types through the cached connection, and fills
 * ignoreAttributes and headerAttributes. At run time doWork calls querySalesForce, which pages
 * through the result with queryMore and flattens each record via checkChildren into a map from
 * column name to internal double value; nested subquery results become one JSON string column.
 * createBuilder then turns these maps into dense rows. querySalesForce does not clear the two
 * shared collections, so it works with what the most recent metadata pass left in them.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.connection.util.CachedSalesforceConnection;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.SOQLQuery;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeSalesForceQuery;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.fault.ApiQueryFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Operator for accessing Salesforce data via SOQL.
 */
public class SalesforceReader extends Operator implements SalesforceOperator {
    /**
     * Separator for nested attribute names
     */
    public static final String SEPARATOR = "_";

    /**
     * Local name of the type element inside each record; such elements never become columns, but
     * they mark names to ignore.
     */
    private static final String TYPE_INDICATOR = "type";
    /**
     * Local name of the element that holds the rows of a nested subquery; getCompleteAttributeName
     * leaves this level out of column names.
     */
    private static final String RESULT_INDICATOR = "records";
    /**
     * Query parameter key
     */
    public static final String PARAMETER_QUERY = "query";
    /**
     * Guess types parameter key
     */
    public static final String PARAMETER_GUESS_TYPES = "guess_value_types";
    /**
     * Batch size parameter key
     */
    public static final String PARAMETER_BATCH_SIZE = "batch_size";
    /**
     * Column that gets the ID role in the result; also used to skip empty or repeated Id elements
     * within one record.
     */
    private static final String ID_ATTRIBUTE_NAME = "Id";
    /**
     * Name of the single numeric column used when a query reports a size but returns no records.
     */
    private static final String AGGR_ATT_NAME = "aggregation";
    /**
     * Only this many records of the first batch are inspected when guessing value types.
     */
    private static final Integer MAX_GUESS_ITERATIONS = 10;
    /**
     * doWork splits a query fault message right after the first occurrence of this character.
     */
    private static final char ERROR_MARKER = '^';

    /**
     * Attributes that should not be created. It does not contain the nested records themselves but the parent
     * attributes of nested fields and the type entries of the records.
     */
    private final Set<String> ignoreAttributes = new HashSet<>();

    /**
     * To have a set order of column names. Used for possible nested JSON output
     */
    private final List<String> headerAttributes = new ArrayList<>();

    /**
     * Receives the predicted metadata from generateMetaData and the built example set from doWork.
     */
    private final OutputPort outputPort = getOutputPorts().createPort("output");

    private final CachedSalesforceConnection cachedConnection = new CachedSalesforceConnection(this);

    private final ConnectionInformationSelector selector = new ConnectionInformationSelector(this, "cloud_connectivity:cloud-salesforce");

    static {
        // Runs once, when the class is first initialized and before any instance exists.
        PluginInitCloudConnectivity.verifyInstallation();
    }


    /**
     * Standard constructor.
     *
     * @param description operator description
     */
    public SalesforceReader(OperatorDescription description) {
        super(description);
        selector.makeDefaultPortTransformation();
        // Makes generateMetaData run on every metadata transformation of this operator.
        getTransformer().addRule(this::generateMetaData);
    }

    private void generateMetaData() {
        // Both collections are rebuilt from scratch on each pass, so entries from an earlier query
        // text do not survive into the next run.
        ignoreAttributes.clear();
        headerAttributes.clear();
        try {
            String query = getParameterAsString(PARAMETER_QUERY);
            // The first object name is taken as the queried object, used for the type lookup and
            // for stripping prefixes; any further object names are appended to the column list.
            List<String> queriedFieldNames = SOQLQuery.getFieldAliases(query);
            List<String> queriedObjects = SOQLQuery.getObjectNames(query);
            String queriedObject = queriedObjects.remove(0);
            queriedFieldNames.addAll(queriedObjects);

            Map<String, Integer> fieldTypes = null;

            // If connecting or the lookup fails, fieldTypes stays null and every column falls back
            // to polynominal, but metadata is still delivered.
            try {
                cachedConnection.connect();
                fieldTypes = cachedConnection.getFieldTypes(queriedObject);
            } catch (ConnectionException | UserError e1) {
                // nothing to do, types will not be available
            }
            ExampleSetMetaData metaData = new ExampleSetMetaData();
            for (String field : queriedFieldNames) {
                // default is polynominal, used if the field types could not be loaded
                int valueType = Ontology.POLYNOMINAL;
                if (fieldTypes != null && fieldTypes.get(field) != null) {
                    valueType = fieldTypes.get(field);
                }

                // remove parent object if included in attribute name
                String objectRegex = queriedObject.trim().isEmpty() ? "" : "^" + queriedObject + "\\.";
                String fieldWithoutObject = field.replaceFirst(objectRegex, "");
                String finalField = fieldWithoutObject.replace(".", SEPARATOR);

                String ignoreField = fieldWithoutObject;
                // For Account.Name, Account is added to ignoreAttributes; for a.b.c both a_b and a
                // are added. Dotted fields go into headerAttributes so querySalesForce creates
                // them even when no record carries a value.
                if (fieldWithoutObject.contains(".")) {
                    // add parent attributes to ignore list
                    while (ignoreField.contains(".")) {
                        ignoreField = ignoreField.substring(0, ignoreField.lastIndexOf('.'));
                        ignoreAttributes.add(ignoreField.replace(".", SEPARATOR));
                    }
                    headerAttributes.add(finalField);
                }
                AttributeMetaData metaAtt = new AttributeMetaData(finalField, valueType);
                metaData.addAttribute(metaAtt);
            }

            outputPort.deliverMD(metaData);
        } catch (UndefinedParameterError | InvalidSOQLQuery e) {
            // An undefined or unparsable query yields empty metadata instead of an error at design
            // time.
            outputPort.deliverMD(new ExampleSetMetaData());
        }
    }

    @Override
    public void doWork() throws OperatorException {
        try {
            outputPort.deliver(querySalesForce());
        } catch (ApiQueryFault e) {
            // See if we can differentiate between a query string and the actual error message
            String exceptionMessage = e.getExceptionMessage() == null ? "" : e.getExceptionMessage();
            // If the marker is missing, indexOf gives -1, so queryEnd is 0, the query part is
            // empty and the whole text becomes the message. Example: "abc^def" gives query "abc^"
            // and message "def".
            int queryEnd = exceptionMessage.indexOf(ERROR_MARKER) + 1;
            String query = exceptionMessage.substring(0, queryEnd);
            String message = exceptionMessage.substring(queryEnd);
            throw new UserError(this, e, "salesforce.query_error", query, message);
        } catch (ConnectionException e) {
            throw new UserError(this, e, "salesforce.read_connection_error");
        } finally {
            // Runs on success and on every failure path, including the rethrown user errors.
            selector.passDataThrough();
        }
    }

    private ExampleSet querySalesForce() throws ConnectionException, OperatorException {
        PartnerConnection partnerConnection = cachedConnection.connect();
        // The batch size is set before the first query so that it applies to every page fetched
        // afterwards.
        partnerConnection.setQueryOptions(getParameterAsInt(PARAMETER_BATCH_SIZE));
        QueryResult queryResult = partnerConnection.query(getParameterAsString(PARAMETER_QUERY));
        SObject[] records = queryResult.getRecords();

        Map<String, Integer> valueTypeMapping = null;
        // Types are guessed from the first batch only; later pages reuse this mapping. A null
        // first batch skips guessing and then fails at the null check below.
        if (records != null && getParameterAsBoolean(PARAMETER_GUESS_TYPES)) {
            valueTypeMapping = guessValueTypes(records);
        }

        Map<String, Attribute> allAttributes = new LinkedHashMap<>();
        List<Map<String, Double>> dataList = new LinkedList<>();
        boolean done = false;
        while (!done) {
            checkForStop();
            // Checked on every page, so a null record array returned by queryMore fails the same
            // way as the first one.
            if (records == null) {
                throw new UserError(this, "salesforce.read_empty");
            }

            // For aggregation we don't get record entries
            if (records.length == 0 && queryResult.getSize() > 0) {
                Map<String, Double> oneElementMap = new HashMap<>(1);
                oneElementMap.put(AGGR_ATT_NAME, (double) queryResult.getSize());
                dataList.add(oneElementMap);
                allAttributes.put(AGGR_ATT_NAME, AttributeFactory.createAttribute(AGGR_ATT_NAME, Ontology.NUMERICAL));
                break;
            }

            // Each record yields one map. Columns are created when first seen, and the
            // LinkedHashMap keeps that first-seen order for the final table.
            for (SObject object : records) {
                Map<String, Double> values = new LinkedHashMap<>();
                checkChildren(allAttributes, values, valueTypeMapping, object, "");
                dataList.add(values);
            }

            // do we have more entries?
            if (!queryResult.isDone()) {
                checkForStop();
                // Fetches the next batch via the locator and replaces records, so the next loop
                // pass repeats the null and aggregate checks on it.
                queryResult = partnerConnection.queryMore(queryResult.getQueryLocator());
                records = queryResult.getRecords();
            } else {
                done = true;
            }
        }
        // add all header attributes, except expression columns
        for (String attribute : headerAttributes) {
            if (!attribute.startsWith("expr")) {
                addAttribute(allAttributes, valueTypeMapping, attribute);
            }
        }

        // Removing through the key set drops those entries from the map itself. This happens
        // before the builder is made, so parent and type columns never reach the rows.
        allAttributes.keySet().removeAll(ignoreAttributes);
        ExampleSetBuilder builder = createBuilder(allAttributes, dataList);

        // Only a top-level column named exactly Id gets the ID role; nested ids carry a prefix
        // such as Account_Id.
        Attribute id = allAttributes.get(ID_ATTRIBUTE_NAME);
        if (id != null) {
            builder.withRole(id, Attributes.ID_NAME);
        }
        return builder.build();
    }

    private ExampleSetBuilder createBuilder(Map<String, Attribute> allAttributes, List<Map<String, Double>> dataList) {
        // Every row is a dense array in the map's iteration order. A column missing from a
        // record's map gets getDataValue(attribute, null), which is NaN. Example: columns [Id,
        // Name] and a record with only Name gives [NaN, mapped Name].
        ExampleSetBuilder builder = ExampleSets.from(new ArrayList<>(allAttributes.values())).withExpectedSize(dataList.size());
        int length = allAttributes.size();
        for (Map<String, Double> data : dataList) {
            double[] dArray = new double[length];
            int i = 0;
            for (Map.Entry<String, Attribute> entry : allAttributes.entrySet()) {
                if (data.containsKey(entry.getKey())) {
                    dArray[i++] = data.get(entry.getKey());
                } else {
                    dArray[i++] = getDataValue(entry.getValue(), null);
                }
            }
            builder.addRow(dArray);
        }
        return builder;
    }

    /**
     * Collects the attribute values of the given record. Nested subquery results are stored as a JSON array in a
     * single attribute.
     */
    private void checkChildren(Map<String, Attribute> allAttributes, Map<String, Double> values, Map<String, Integer> valueTypeMapping, XmlObject xmlObject, String baseAttributeName) {
        // A records child marks this element as a nested subquery result rather than a plain
        // nested object.
        XmlObject recordChild = xmlObject.getChild(RESULT_INDICATOR);
        if (recordChild != null) {
            // A subquery with no related rows gives null here; the column is still created and
            // this record stores NaN for it.
            String value = getChildrenAsJSONArray(xmlObject);

            if (value == null) {
                LogService.getRoot().log(Level.WARNING, "SOQL subquery result was unexpectedly empty.");
            }

            addAttribute(allAttributes, valueTypeMapping, baseAttributeName);
            double dataValue = getDataValue(allAttributes.get(baseAttributeName), value);
            values.put(baseAttributeName, dataValue);
        } else {
            // only use children if it is not a nested subquery result
            Iterator<XmlObject> children = xmlObject.getChildren();
            XmlObject child = null;
            if (children.hasNext()) {
                child = children.next();
            }
            // The flag is local to each call. Only a child whose full name is exactly Id sets it,
            // so nested ids under a prefix never suppress a later top-level Id.
            boolean idAlreadyReadForThisRecord = false;
            while (child != null) {
                String identifier = child.getName().getLocalPart();
                // The type element marks the current base name (the parent object column) and the
                // type's value as names to ignore. Example: a nested Account element holding a
                // type entry causes Account to be ignored while Account_Name stays.
                if (TYPE_INDICATOR.equals(identifier)) {
                    ignoreAttributes.add(baseAttributeName);
                    if (child.getValue() != null) {
                        ignoreAttributes.add(child.getValue().toString());
                    }
                } else if (ID_ATTRIBUTE_NAME.equals(identifier) && idAlreadyReadForThisRecord) {
                    // we already have a non-null ID for this record, so we skip this duplicate ID here
                } else {
                    // A child that has children is recursed into with the extended prefix, so
                    // Account then Name becomes Account_Name.
                    String attName = getCompleteAttributeName(baseAttributeName, identifier);
                    if (child.hasChildren()) {
                        checkChildren(allAttributes, values, valueTypeMapping, child, attName);
                    } else {
                        Object value = child.getValue();

                        // skip empty Id tags
                        if (value != null || !ID_ATTRIBUTE_NAME.equals(identifier)) {
                            addAttribute(allAttributes, valueTypeMapping, attName);
                            double dataValue = getDataValue(allAttributes.get(attName), value);
                            values.put(attName, dataValue);
                            if (ID_ATTRIBUTE_NAME.equals(attName)) { // Id is the attribute name not identifier, this handle the case it is nested
                                idAlreadyReadForThisRecord = true;
                            }
                        }
                    }
                }

                // Manual advance; the loop ends when the iterator is exhausted and child is set to
                // null.
                if (children.hasNext()) {
                    child = children.next();
                } else {
                    child = null;
                }
            }
        }
    }

    /**
     * Builds one flat map per records row, restricted to the columns the query selects for this
     * relation, and serializes the list as a JSON array of objects. Returns null when the element
     * has no children, no row is left non-empty, or serialization fails.
     */
    private String getChildrenAsJSONArray(XmlObject element) {
        if (!element.hasChildren()) {
            return null;
        }
        // we have a list of children here
        List<String> columns = getColumns(element.getName().getLocalPart());
        Iterator<XmlObject> children = element.getChildren();
        ArrayList<HashMap<String, Object>> jsonResult = new ArrayList<>();
        while (children.hasNext()) {
            XmlObject child = children.next();
            if (child != null && RESULT_INDICATOR.equals(child.getName().getLocalPart())) {
                if (child.hasChildren()) { // check whether we have entries (e.g., Subquery with no related entries)
                    HashMap<String, Object> jsonMap = new HashMap<>();
                    storeChildrenInMap(child, jsonMap, "");
                    if (!jsonMap.isEmpty()) { // possible if the children are only type entries or empty Ids

                        // retainAll drops keys not in the select list, and putIfAbsent adds
                        // missing selected columns with null, so every JSON object has the same
                        // keys. An empty column list, such as after a query parse failure,
                        // disables this filtering.
                        if (!columns.isEmpty()) {
                            jsonMap.keySet().retainAll(columns);
                            columns.forEach(e1 -> jsonMap.putIfAbsent(e1, null));
                        }

                        jsonResult.add(jsonMap);
                    }
                }
            }
        }

        if (jsonResult.isEmpty()) {
            return null;
        } else {
            // The maps are HashMaps, so key order inside each JSON object follows hashing, not the
            // order in the query.
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writeValueAsString(jsonResult);
            } catch (JsonProcessingException e) {
                LogService.getRoot().log(Level.WARNING, "Failed to convert record value to JSON.", e);
                return null;
            }
        }
    }

    /**
     * Derives the flattened column names of a subquery. The relation name minus its last character
     * is used as the prefix to strip. Example: Contacts gives the pattern ^Contact\., so
     * Contact.LastName becomes LastName, and remaining dots become underscores. An empty name
     * gives an empty pattern and no stripping; an invalid query gives an empty list.
     */
    private List<String> getColumns(String object) {
        List<String> scheme = Collections.emptyList();
        if (object == null) {
            object = "";
        }
        Pattern rm = Pattern.compile(object.trim().isEmpty() ? "" : "^" + object.substring(0, object.length() - 1) + "\\.");
        UnaryOperator<String> removeObject = s -> rm.matcher(s).replaceFirst("").replace(".", SEPARATOR);
        try {
            String query = getParameterAsString(PARAMETER_QUERY);
            scheme = SOQLQuery.getFieldAliases(query, object).stream().map(removeObject).collect(Collectors.toList());
        } catch (UndefinedParameterError | InvalidSOQLQuery e) {
            LogService.getRoot().log(Level.WARNING, "Invalid SOQL Query.", e);
        }
        return scheme;
    }

    /**
     * Flattens nested elements into one map, joining levels with the separator and dropping type
     * entries and null Id elements; a later duplicate name overwrites an earlier one.
     */
    private void storeChildrenInMap(XmlObject element, Map<String, Object> jsonMap, String baseAttributeName) {
        Iterator<XmlObject> children = element.getChildren();
        while (children.hasNext()) {
            XmlObject child = children.next();
            if (child != null && !TYPE_INDICATOR.equals(child.getName().getLocalPart()) && !(ID_ATTRIBUTE_NAME.equals(child.getName().getLocalPart()) && child.getValue() == null)) {
                String completeName = getCompleteAttributeName(baseAttributeName, child.getName().getLocalPart());
                if (child.hasChildren()) {
                    storeChildrenInMap(child, jsonMap, completeName);
                } else {
                    jsonMap.put(completeName, child.getValue());
                }
            }
        }
    }

    /**
     * Examples: ("", Name) gives Name; (Account, Name) gives Account_Name; (Account, records)
     * gives Account.
     */
    private String getCompleteAttributeName(String baseAttributeName, String identifier) {
        String attributeName;
        if (RESULT_INDICATOR.equals(identifier)) {
            attributeName = baseAttributeName; // we omit records level in attribute name
        } else {
            if (baseAttributeName.length() > 0) {
                attributeName = baseAttributeName + SEPARATOR + identifier; // already nested sub level here
            } else {
                attributeName = identifier;
            }
        }
        return attributeName;
    }

    /**
     * Converts a raw value to the internal double. Null gives NaN. Nominal columns store the index
     * their mapping gives for the string, numeric columns parse the text, and date, time and
     * date_time columns store epoch milliseconds from the matching formatter. Any parse failure is
     * logged and leaves NaN, as do value types outside these branches.
     */
    private double getDataValue(Attribute attribute, Object value) {
        if (value == null) {
            return Double.NaN;
        }
        double dataValue = Double.NaN;
        String valueString = String.valueOf(value);
        if (attribute.isNominal()) {
            dataValue = attribute.getMapping().mapString(valueString);
        } else if (attribute.isNumerical()) {
            try {
                dataValue = Double.parseDouble(valueString);
            } catch (NumberFormatException e) {
                LogService.getRoot().log(Level.WARNING, "Failed to parse numerical value ''{0}''.", value);
            }
        } else if (attribute.isDateTime()) {
            if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.DATE)) {
                try {
                    Date parsedDate = SalesforceTools.DATE_FORMATTER.get().parse(valueString);
                    dataValue = parsedDate.getTime();
                } catch (ParseException e) {
                    LogService.getRoot().log(Level.WARNING, "Failed to parse date value ''{0}''.", valueString);
                }
            } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.TIME)) {
                try {
                    Date parsedTime = SalesforceTools.TIME_FORMATTER.get().parse(valueString);
                    dataValue = parsedTime.getTime();
                } catch (ParseException e) {
                    LogService.getRoot().log(Level.WARNING, "Failed to parse time value ''{0}''.", valueString);
                }
            } else {
                try {
                    Date parsedDateTime = SalesforceTools.DATETIME_FORMATTER.get().parse(valueString);
                    dataValue = parsedDateTime.getTime();
                } catch (ParseException e) {
                    LogService.getRoot().log(Level.WARNING, "Failed to parse date_time value ''{0}''.", valueString);
                }
            }
        }
        return dataValue;
    }

    /**
     * Creates a column only the first time a name is seen, so the type chosen then is final. When
     * guessing is on, valueTypeMapping is already built, because a null first batch throws before
     * any column is added.
     */
    private void addAttribute(Map<String, Attribute> allAttributes, Map<String, Integer> valueTypeMapping, String attName) {
        if (!allAttributes.containsKey(attName)) {

            int valueType = Ontology.POLYNOMINAL;
            if (getParameterAsBoolean(PARAMETER_GUESS_TYPES)) {
                Integer guessedType = valueTypeMapping.get(attName);
                if (guessedType != null) {
                    valueType = guessedType;
                }
            }
            allAttributes.put(attName, AttributeFactory.createAttribute(attName, valueType));
        }
    }

    /**
     * The check counter++ >= MAX_GUESS_ITERATIONS breaks on the eleventh record, so at most the
     * first ten are scanned.
     */
    private Map<String, Integer> guessValueTypes(SObject[] records) {
        if (records == null) {
            throw new IllegalArgumentException("records must not be null!");
        }
        Map<String, Integer> map = new HashMap<>();
        int counter = 0;
        for (SObject object : records) {
            if (counter++ >= MAX_GUESS_ITERATIONS) {
                break;
            }
            getValueTypes(map, object, "");
        }
        return map;
    }

    /**
     * Walks one record and merges a type per column name into map. Null values are skipped. On
     * conflict, INTEGER then REAL becomes REAL, and REAL then INTEGER stays REAL. Otherwise, if
     * the stored type is a subtype of the new one, the new one is stored; if neither is a subtype
     * of the other, POLYNOMINAL is stored; if the new type is a subtype of the stored one, the
     * stored one stays.
     */
    private void getValueTypes(Map<String, Integer> map, XmlObject xmlObject, String baseAttributeName) {
        Iterator<XmlObject> children = xmlObject.getChildren();
        XmlObject child = null;
        if (children.hasNext()) {
            child = children.next();
        }
        while (child != null) {
            String identifier = child.getName().getLocalPart();
            // skip useless type gathering
            if (!TYPE_INDICATOR.equals(identifier)) {
                String attributeName = getCompleteAttributeName(baseAttributeName, identifier);
                // Elements with children but no records level are nested objects and are recursed
                // into with their prefix. Subquery results are serialized to JSON first and typed
                // as one value.
                if (child.hasChildren() && child.getChild(RESULT_INDICATOR) == null) {
                    getValueTypes(map, child, attributeName);
                } else {
                    Object value;
                    if (child.getChild(RESULT_INDICATOR) != null) {
                        value = getChildrenAsJSONArray(child);
                    } else {
                        value = child.getValue();
                    }

                    // write down what we know, keep track of combinations
                    if (value == null) {
                        // The advance is repeated here because continue skips the advance at the
                        // end of the loop.
                        if (children.hasNext()) {
                            child = children.next();
                        } else {
                            child = null;
                        }
                        continue;
                    }

                    Integer valueType = map.get(attributeName);
                    if (valueType == null) {
                        valueType = guessValueType(value);
                        map.put(attributeName, valueType);
                    } else {
                        int guessedType = guessValueType(value);
                        if (valueType != guessedType) {
                            if (valueType == Ontology.INTEGER && guessedType == Ontology.REAL) {
                                map.put(attributeName, guessedType);
                            } else if (valueType == Ontology.REAL && guessedType == Ontology.INTEGER) {
                                // we already set it so no need to overwrite
                            } else {
                                if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, guessedType)) {
                                    map.put(attributeName, guessedType);
                                } else if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(guessedType, valueType)) {
                                    map.put(attributeName, Ontology.POLYNOMINAL);
                                }
                            }
                        }
                    }
                }
            }
            if (children.hasNext()) {
                child = children.next();
            } else {
                child = null;
            }
        }
    }

    /**
     * Numbers that parse are INTEGER when whole, so 3 and 3.0 give INTEGER and 2.5 gives REAL.
     * Other text is tried as date_time, then date, then time, and the first that parses wins; text
     * matching none is POLYNOMINAL.
     */
    private int guessValueType(Object value) {
        String valueString = String.valueOf(value);
        try {
            double d = Double.parseDouble(valueString);
            if (d % 1 != 0) {
                return Ontology.REAL;
            }
            return Ontology.INTEGER;
        } catch (NumberFormatException e) {
            boolean isDateTime = false;
            boolean isDate = false;
            boolean isTime = false;
            try {
                SalesforceTools.DATETIME_FORMATTER.get().parse(valueString);
                isDateTime = true;
            } catch (ParseException e1) {
                // nothing to do
            }
            try {
                SalesforceTools.DATE_FORMATTER.get().parse(valueString);
                isDate = true;
            } catch (ParseException e2) {
                // nothing to do
            }
            try {
                SalesforceTools.TIME_FORMATTER.get().parse(valueString);
                isTime = true;
            } catch (ParseException e3) {
                // nothing to do
            }
            if (isDateTime) {
                return Ontology.DATE_TIME;
            }
            if (isDate) {
                return Ontology.DATE;
            }
            if (isTime) {
                return Ontology.TIME;
            }

            return Ontology.POLYNOMINAL;
        }
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        // Connection parameters come first, then the required query, the guessing flag, the batch
        // size (1 to Integer.MAX_VALUE, default 1000), and finally the inherited parameters.
        List<ParameterType> types = new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));

        ParameterType type = new ParameterTypeSalesForceQuery(PARAMETER_QUERY, "The SOQL query to Salesforce.", false);
        type.setDefaultValue("SELECT FirstName, LastName FROM Contact");
        type.setOptional(false);
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_GUESS_TYPES, "If selected, tries to guess the attribute value types based on the values in the first row.", true, false);
        types.add(type);

        type = new ParameterTypeInt(PARAMETER_BATCH_SIZE, "The batch size for the SOQL query.", 1, Integer.MAX_VALUE, 1000, true);
        type.setOptional(true);
        types.add(type);

        types.addAll(super.getParameterTypes());

        return types;
    }


    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Adds the connection management change to the inherited compatibility levels.
        return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
    }

    @Override
    public ConnectionInformationSelector getConnectionInformationSelector() {
        return selector;
    }

    @Override
    public CachedSalesforceConnection getCachedConnection() {
        return cachedConnection;
    }
}
