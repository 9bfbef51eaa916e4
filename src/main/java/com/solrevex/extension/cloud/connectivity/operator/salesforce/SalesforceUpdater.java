/*
 * Updates existing Salesforce records of the object type named by object_name, one record per
 * example, matching each by the value of the ID attribute. doWork checks for the ID attribute,
 * narrows the input to the selected attribute subset, and passes it to writeData. writeData turns
 * every example into an SObject and sends them in arrays of at most SalesforceTools.MAX_ENTRIES
 * through update calls. Missing values become fields set to null, and each attribute's value type
 * chooses how its field value is written. The original example set, not the subset, is delivered
 * to the output, and skip_invalid controls the all-or-none header and whether failures raise a
 * UserError.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.cloud.connectivity.connection.util.CachedSalesforceConnection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeSuggestion;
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

public class SalesforceUpdater extends Operator implements SalesforceOperator {

    /**
     * Salesforce object type set on every SObject; it defaults to Contact and is required.
     */
    public static final String PARAMETER_OBJECT = "object_name";
    public static final String PARAMETER_SKIP_INVALID = "skip_invalid";
    private final InputPort inputPort = getInputPorts().createPort("input");

    private final OutputPort outputPort = getOutputPorts().createPort("through");

    /**
     * Chooses which attributes of the input become fields; its parameters are appended in
     * getParameterTypes.
     */
    private final AttributeSubsetSelector subsetSelector;
    private final CachedSalesforceConnection cachedConnection;
    private final ConnectionInformationSelector selector;

    /**
     * The subset selector is bound to input port index 0, the only input port created here.
     */
    public SalesforceUpdater(OperatorDescription description) {
        super(description);
        inputPort.addPrecondition(new SimplePrecondition(inputPort, new ExampleSetMetaData()));
        getTransformer().addRule(new PassThroughRule(inputPort, outputPort, false));
        subsetSelector = new AttributeSubsetSelector(this, getInputPorts().getPortByIndex(0));
        cachedConnection = new CachedSalesforceConnection(this);
        selector = new ConnectionInformationSelector(this, "cloud_connectivity:cloud-salesforce");
        selector.makeDefaultPortTransformation();
    }

    @Override
    public void doWork() throws OperatorException {
        ExampleSet data = inputPort.getData(ExampleSet.class);

        // check the existence of the ID attribute
        Attribute idAtt = data.getAttributes().getId();
        // The ID attribute is looked up on the full input before subsetting, so a missing ID fails
        // before any connection is made, even for an empty set.
        if (idAtt == null) {
            throw new UserError(this, "salesforce.update_missing_id");
        }

        // Fields are taken only from the subset, while the ID attribute found above is passed
        // along for matching.
        ExampleSet inputSet = subsetSelector.getSubset(data, false);

        try {
            writeData(inputSet, idAtt);
        } catch (ConnectionException e) {
            throw new UserError(this, e, "salesforce.update_connection_error");
        } finally {
            // Runs whether writeData returns or throws, so the original input and the connection
            // data are forwarded in both cases.
            outputPort.deliver(data);
            selector.passDataThrough();
        }
    }

    private void writeData(ExampleSet data, Attribute idAtt) throws OperatorException, ConnectionException {
        // An empty set only logs a warning; the ID check in doWork has already run.
        if (data.size() == 0) {
            LogService.getRoot().log(Level.WARNING, "Input example set was empty, no records updated.");
            return;
        }

        // connect to Salesforce
        PartnerConnection partnerConnection = cachedConnection.connect();
        boolean skipInvalid = getParameterAsBoolean(PARAMETER_SKIP_INVALID);
        // With skip_invalid off, all-or-none is set, so one failing record fails its entire update
        // call.
        partnerConnection.setAllOrNoneHeader(!skipInvalid);

        // go through the complete example set and write a list of all records where each array holds at most MAX_ENTRIES records
        List<SObject[]> listOfRecords = new LinkedList<>();
        // Arrays are sized to fit exactly: 450 examples give arrays of 200, 200 and 50 records.
        SObject[] records = new SObject[Math.min(SalesforceTools.MAX_ENTRIES, data.size())];
        listOfRecords.add(records);
        int i = 0;
        List<Attribute> attList = new LinkedList<>();
        // Attributes are copied once into a list so the same order is used for every example.
        Iterator<Attribute> iterator = data.getAttributes().allAttributes();
        while (iterator.hasNext()) {
            attList.add(iterator.next());
        }
        int batchCounter = 0;
        for (Example example : data) {
            // Stop requests are checked per example while records are built, not between update
            // calls.
            checkForStop();
            // A new array starts at each multiple of MAX_ENTRIES; at i = 400 with 450 examples the
            // third array gets min(200, 450 - 400) = 50 slots.
            if (i > 0 && (i % SalesforceTools.MAX_ENTRIES == 0)) {
                batchCounter++;
                records = new SObject[Math.min(SalesforceTools.MAX_ENTRIES, data.size() - SalesforceTools.MAX_ENTRIES * batchCounter)];
                listOfRecords.add(records);
            }

            List<String> fieldsToNull = new LinkedList<>();

            SObject object = new SObject();
            object.setType(getParameter(PARAMETER_OBJECT));
            for (Attribute att : attList) {
                // Identity comparison skips the ID attribute so it is sent only as the record ID,
                // not as a field.
                if (att == idAtt) {
                    continue;
                }

                // check whether the value is missing and set the field to null then
                if (Double.isNaN(example.getValue(att))) {
                    fieldsToNull.add(att.getName());
                    continue;
                }
                // Attributes that are neither numerical, nominal nor date-time fall through every
                // branch and are not sent.
                if (att.isNumerical()) {
                    if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.INTEGER)) {
                        // Integer values are cast to int, which drops any fraction toward zero,
                        // e.g. 3.7 becomes 3.
                        object.setField(att.getName(), (int) example.getValue(att));
                    } else {
                        // also includes real here as numbers may only differ in accuracy, and double is matching any way
                        object.setField(att.getName(), example.getValue(att));
                    }
                } else if (att.isNominal()) {
                    if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.BINOMINAL)) {
                        // Boolean.parseBoolean yields true only for the text true in any case;
                        // every other nominal value, such as yes, becomes false.
                        object.setField(att.getName(), Boolean.parseBoolean(example.getNominalValue(att)));
                    } else {
                        object.setField(att.getName(), example.getNominalValue(att));
                    }
                } else if (att.isDateTime()) {
                    // note that at this point Date and Datetime is all handled as Date
                    Calendar cal = GregorianCalendar.getInstance();
                    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The stored value is read as milliseconds since the epoch and placed in a UTC
                    // calendar.
                    cal.setTimeInMillis((long) example.getValue(att));
                    // note that pure DATE and DATETIME are sent as the same object
                    // type and time is not supported at all
                    if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.DATE)) {
                        object.setField(att.getName(), cal);
                    } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.TIME)) {
                        // Time-only attributes stop the whole operator with a UserError before any
                        // update call is sent.
                        throw new UserError(this, "salesforce_unsupported_valuetype_time");
                    } else {
                        // Any other date-time value is sent as a calendar, just like the DATE
                        // branch.
                        object.setField(att.getName(), cal);
                    }
                }

            }
            object.setFieldsToNull(fieldsToNull.toArray(new String[0]));
            // The nominal value of the ID attribute selects which existing record is updated.
            object.setId(example.getNominalValue(idAtt));
            records[i % SalesforceTools.MAX_ENTRIES] = object;
            i++;
        }


        // update
        for (SObject[] recordArray : listOfRecords) {
            // One update call per array, in input order; records of earlier calls stay updated if
            // a later call fails.
            SaveResult[] updateResult = partnerConnection.update(recordArray);
            for (SaveResult result : updateResult) {
                // checks whether the update was successful
                if (!result.isSuccess()) {
                    // check whether errors should be skipped
                    if (!skipInvalid) {
                        // A failure carrying no error entries passes silently; otherwise the first
                        // error's message is reported.
                        if (result.getErrors().length > 0) {
                            throw new UserError(this, "salesforce.update_error", result.getErrors()[0].getMessage());
                        }
                    }
                }
            }
        }
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));

        // Suggestions for the object name come from a provider given this operator.
        ParameterType type = new ParameterTypeSuggestion(PARAMETER_OBJECT, "The name of the Salesforce object for which to update records.", new SalesforceObjectSuggestionProvider(this));
        type.setDefaultValue("Contact");
        type.setOptional(false);
        types.add(type);
        types.add(new ParameterTypeBoolean(PARAMETER_SKIP_INVALID, "If selected, skips and ignores failed creations of a record. In such cases, the ID column value is set to missing." +
                " If not selected, the process will fail if a record cannot be created and no records will be created in Salesforce at all.", false, true));

        // Subset selector parameters come last, after the connection, object and skip parameters.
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
        // Adds the connection-management version change to the list the parent declares.
        return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
    }
}
