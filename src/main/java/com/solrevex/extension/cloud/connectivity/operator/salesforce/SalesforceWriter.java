/*
 * Creates one Salesforce record per example from the selected attributes and writes the returned
 * record IDs back as a new ID column. doWork narrows the input with the attribute subset selector
 * and hands it to writeData. writeData turns each example into an SObject, sends the objects in
 * batches over the cached connection, then stores the IDs in a new polynominal attribute. doWork
 * then marks that attribute as the ID of the full input. The metadata rule set up in the
 * constructor announces the same column at design time.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.extension.cloud.connectivity.connection.util.CachedSalesforceConnection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

import org.apache.commons.lang3.ArrayUtils;

/**
 * An operator that creates records in Salesforce.com
 *
 */
public class SalesforceWriter extends Operator implements SalesforceOperator {

    /** The parameter name for &quot;The Salesforce object to create records for.&quot; */
    public static final String PARAMETER_OBJECT = "object_name";

    /** The parameter name for &quot;The name of the column for the returned ids.&quot; */
    public static final String PARAMETER_ID_COLUMN = "salesforce_id_column";

    /** The parameter name for &quot;If set to true, invalid rows will be ignored and the operator continues with the next row.*/
    public static final String PARAMETER_SKIP_INVALID ="skip_invalid_rows";

    /** The input port */
    private final InputPort inputPort = getInputPorts().createPort("input");
    /** The output port */
    private final OutputPort outputPort = getOutputPorts().createPort("through");

    /**
     * Chooses which input attributes are written; its parameters come last in getParameterTypes.
     */
    private final AttributeSubsetSelector subsetSelector;
    /**
     * Supplies the PartnerConnection that writeData connects through; getCachedConnection exposes
     * it to the SalesforceOperator interface.
     */
    private final CachedSalesforceConnection cachedConnection;
    /**
     * Resolves the Salesforce connection; doWork calls passDataThrough on it after every run,
     * whether or not writing succeeded.
     */
    private final ConnectionInformationSelector selector;

    /**
     * Field initializers run before this body, so the example set port already exists as input
     * port index 0 when the subset selector is bound to it.
     */
    public SalesforceWriter(final OperatorDescription description) {
        super(description);
        inputPort.addPrecondition(new SimplePrecondition(inputPort, new ExampleSetMetaData()));
        subsetSelector = new AttributeSubsetSelector(this, getInputPorts().getPortByIndex(0));
        cachedConnection = new CachedSalesforceConnection(this);
        selector = new ConnectionInformationSelector(this, "cloud_connectivity:cloud-salesforce");
        selector.makeDefaultPortTransformation();

        // add the id attribute to the passed through meta data
        getTransformer().addRule(new ExampleSetPassThroughRule(inputPort, outputPort, null) {

            // Adds a polynominal attribute named by the ID column parameter to example set
            // metadata, so later operators see the column before the process runs. If the
            // parameter is undefined, or the metadata is not for an example set, the metadata is
            // returned unchanged.
            @Override
            public MetaData modifyMetaData(MetaData metaData) {
                // this is actually a pass through, but we expect the attribute to be inserted
                if (metaData instanceof ExampleSetMetaData) {
                    try {
                        String idName = getParameterAsString(PARAMETER_ID_COLUMN);
                        ExampleSetMetaData eMD = (ExampleSetMetaData) metaData;
                        eMD.addAttribute(new AttributeMetaData(idName, Ontology.POLYNOMINAL));
                        return eMD;
                    } catch (UndefinedParameterError e) {
                        // cannot do anything else
                        return metaData;
                    }
                } else {
                    return metaData;
                }
            }

        });
    }

    /**
     * Only the selected subset is written, but the full input is delivered. The finally block
     * delivers the data and passes the connection through even when writing throws.
     */
    @Override
    public void doWork() throws OperatorException {
        // pass data through new selection
        ExampleSet data = inputPort.getData(ExampleSet.class);
        ExampleSet inputSet = subsetSelector.getSubset(data, false);
        try {
            writeData(inputSet);
            // the returned ids go with the whole input, not only the selected attributes
            Attribute ids = inputSet.getAttributes().getId();
            // This is null when an empty subset with no ID was skipped by writeData, so the full
            // input is then left as it was.
            if (ids != null) {
                data.getAttributes().setSpecialAttribute(ids, Attributes.ID_NAME);
            }
        } catch (ConnectionException e) {
            // A ConnectionException from connecting or from a create call is reported as a user
            // error.
            throw new UserError(this, e, "salesforce.write_connection_error");
        } finally {
            outputPort.deliver(data);
            selector.passDataThrough();
        }
    }

    /**
     * Works in three passes: validate and connect, build the SObject batches, send them, then
     * write one ID per example back into a new column.
     */
    private void writeData(ExampleSet data) throws OperatorException, ConnectionException {
        // An empty input sends nothing and adds no ID column.
        if(data.size() == 0) {
            LogService.getRoot().log(Level.WARNING, "Input example set was empty, no records created.");
            return;
        }

        // The new column becomes the ID at the end, so its name must not clash with an existing
        // attribute, and the subset must not already carry an ID.
        String idParameterName = getParameterAsString(PARAMETER_ID_COLUMN);
        if (data.getAttributes().get(idParameterName) != null) {
            throw new UserError(this, "salesforce.write_name_exists", idParameterName);
        }

        if (data.getAttributes().getId() != null) {
            throw new UserError(this, "salesforce.write_id_exists", idParameterName);
        }

        // connect and get salesforce connection
        PartnerConnection partnerConnection = cachedConnection.connect();
        // decide what to do for invalid rows
        boolean skipInvalid = getParameterAsBoolean(PARAMETER_SKIP_INVALID);
        // With skipping off, the all-or-none header makes Salesforce reject a whole create call if
        // any record in it fails. With skipping on, a failed row only gets a null ID.
        partnerConnection.setAllOrNoneHeader(!skipInvalid);
        // records are sent in batches of at most MAX_ENTRIES entries
        List<SObject[]> listOfRecords = new LinkedList<SObject[]>();
        // The first array holds min(MAX_ENTRIES, size) slots, so it is never longer than the
        // input.
        SObject[] records = new SObject[Math.min(SalesforceTools.MAX_ENTRIES, data.size())];
        listOfRecords.add(records);
        int i = 0;

        // collect the attributes to export.
        List<Attribute> attList = new LinkedList<Attribute>();
        // allAttributes yields special attributes as well as regular ones, and each becomes a
        // field named after its attribute.
        Iterator<Attribute> iterator = data.getAttributes().allAttributes();
        while (iterator.hasNext()) {
            attList.add(iterator.next());
        }

        int batchCounter = 0;

        for (Example example : data) {
            checkForStop();
            // A new array starts each time i reaches a multiple of MAX_ENTRIES. Its size is
            // whatever remains, capped at MAX_ENTRIES. With MAX_ENTRIES = M and 2M+50 rows, the
            // arrays get M, M and 50 slots, so no array has empty slots.
            if (i > 0 && (i % SalesforceTools.MAX_ENTRIES == 0)){
                batchCounter++;
                records = new SObject[Math.min(SalesforceTools.MAX_ENTRIES, (data.size() - SalesforceTools.MAX_ENTRIES * batchCounter))];
                listOfRecords.add(records);
            }
            SObject object = new SObject();

            // Every record gets the object type from the object name parameter.
            object.setType(getParameter(PARAMETER_OBJECT));
            for (Attribute att : attList) {
                // Missing values are checked first, so a missing value of any type is sent as
                // null.
                if (Double.isNaN(example.getValue(att))) {
                    object.setField(att.getName(), null);
                } else if (att.isNumerical()) {
                    // Integer-typed values are cast to int, which drops any fraction. Other
                    // numerical values are sent as double.
                    if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.INTEGER)) {
                        object.setField(att.getName(), (int) example.getValue(att));
                    } else {
                        object.setField(att.getName(), example.getValue(att));
                    }
                } else if (att.isNominal()) {
                    if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.BINOMINAL)) {
                        // Boolean.parseBoolean yields true only for the text "true", ignoring
                        // case; any other binominal value becomes false.
                        object.setField(att.getName(), Boolean.parseBoolean(example.getNominalValue(att)));
                    } else {
                        object.setField(att.getName(), example.getNominalValue(att));
                    }
                } else if (att.isDateTime()){
                    // The stored value is read as epoch milliseconds and wrapped in a UTC
                    // calendar. Date and date-time attributes are both sent this way.
                    Calendar cal = GregorianCalendar.getInstance();
                    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                    cal.setTimeInMillis((long)example.getValue(att));
                    if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.DATE)) {
                        object.setField(att.getName(), cal);
                    } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.TIME)) {
                        // Time-only attributes abort the run before anything is sent.
                        throw new UserError(this, "salesforce_unsupported_valuetype_time");
                    } else {
                        object.setField(att.getName(), cal);
                    }
                }
            }
            // The slot index restarts at 0 in each batch, matching the array begun at that
            // multiple of MAX_ENTRIES.
            records[i%SalesforceTools.MAX_ENTRIES] = object;
            i++;
        }

        // Holds one entry per example in example order, so the loop below can pair IDs with
        // examples by position.
        List<String> generatedIDs = new ArrayList<String>(data.size());
        for (SObject[] recordArray : listOfRecords) {
            SaveResult[] createResult = partnerConnection.create(recordArray);

            for (SaveResult result : createResult) {
                if (!result.isSuccess()) {
                    // A failed row keeps its slot as null when skipping is on or when Salesforce
                    // gave no error detail. Otherwise the first error message stops the operator.
                    if (skipInvalid || result.getErrors().length == 0) {
                        generatedIDs.add(null);
                    } else if (result.getErrors().length > 0) {
                        throw new UserError(this, "salesforce.write_error", result.getErrors()[0].getMessage());
                    }
                } else {
                    generatedIDs.add(result.getId());
                }
            }
        }

        // add the returned ids as new attribute
        Attribute salesforceIdAtt = AttributeFactory.createAttribute(idParameterName, Ontology.POLYNOMINAL);
        ExampleTable exampleTable = data.getExampleTable();
        // The attribute is registered both in the attribute set and in the underlying table, so
        // the table has a column to store the values in.
        data.getAttributes().addRegular(salesforceIdAtt);
        exampleTable.addAttribute(salesforceIdAtt);
        int counter = 0;
        for (Example example : data) {
            String returnedID = generatedIDs.get(counter++);
            // A null ID, from a skipped failure, is stored as NaN, i.e. a missing value. Any other
            // ID is mapped to its nominal index.
            double value = returnedID == null ? Double.NaN : salesforceIdAtt.getMapping().mapString(returnedID);
            example.setValue(salesforceIdAtt, value);
        }
        // set it as id special attribute
        data.getAttributes().setSpecialAttribute(salesforceIdAtt, Attributes.ID_NAME);
    }


    /**
     * Connection parameters come first, then object, ID column and skip option, then the subset
     * selection parameters.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<ParameterType>(super.getParameterTypes());
        types.addAll(ConnectionInformationSelector.createParameterTypes(selector));

        // add list of objects to choose from
        ParameterType type = new ParameterTypeSuggestion(PARAMETER_OBJECT, "The Salesforce object to create records for.",
                new SalesforceObjectSuggestionProvider(this));
        // Contact is preselected, and the object name is required.
        type.setDefaultValue("Contact");
        type.setOptional(false);
        types.add(type);

        // add name of the id column
        type = new ParameterTypeString(PARAMETER_ID_COLUMN,
                "The name of the column for the returned Salesforce IDs for the created records.",
                "record_id", false);
        type.setOptional(false);
        types.add(type);

        // decide if invalid records should be skipped or not
        type = new ParameterTypeBoolean(PARAMETER_SKIP_INVALID, "If selected, skips and ignores failed creations of a record. " +
                "If not selected, the process will fail if a record cannot be created and no records will be created in Salesforce at all.", false, true);
        // Skipping is off unless chosen, so by default one failing record aborts the run.
        types.add(type);

        // add subset selection (if we read a subset from an example set port)
        types.addAll(subsetSelector.getParameterTypes());

        return types;
    }

    @Override
    public ConnectionInformationSelector getConnectionInformationSelector() {
        return selector;
    }

    @Override
    public CachedSalesforceConnection getCachedConnection() {
        return cachedConnection;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Adds the connection-management change to the parent's incompatible versions, so older
        // processes keep their behavior.
        return ArrayUtils.add(super.getIncompatibleVersionChanges(),ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
    }
}
