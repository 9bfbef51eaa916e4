/*
 * Deletes Salesforce records whose IDs come from the ID attribute of the input example set, then
 * passes the example set unchanged to the output port. doWork reads the input and hands it to
 * writeData. writeData collects the IDs into arrays of at most SalesforceTools.MAX_ENTRIES and
 * sends each array as one delete call over the connection from the cached connection helper. The
 * skip_invalid parameter sets the all-or-none header of the connection and decides whether a
 * failed result raises a UserError. The connection selector and the cached connection are exposed
 * through the SalesforceOperator methods.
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
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.LogService;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.ArrayUtils;

public class SalesforceRemover extends Operator implements SalesforceOperator {

    /**
     * Parameter key read in writeData; when it is false, the all-or-none header is set and the
     * first reported error of a failed result aborts the operator.
     */
    public static final String PARAMETER_SKIP_INVALID = "skip_invalid";
    private final InputPort inputPort = getInputPorts().createPort("input");

    private final OutputPort outputPort = getOutputPorts().createPort("through");

    private final CachedSalesforceConnection cachedConnection;
    private final ConnectionInformationSelector selector;

    /**
     * Registers the example set precondition, the pass-through metadata rule from input to
     * through, and the connection selector with its default port transformation; doWork later
     * forwards the selector data with passDataThrough.
     */
    public SalesforceRemover(OperatorDescription description) {
        super(description);
        inputPort.addPrecondition(new SimplePrecondition(inputPort, new ExampleSetMetaData()));
        getTransformer().addRule(new PassThroughRule(inputPort, outputPort, false));
        cachedConnection = new CachedSalesforceConnection(this);
        selector = new ConnectionInformationSelector(this, "cloud_connectivity:cloud-salesforce");
        selector.makeDefaultPortTransformation();
    }

    /**
     * The finally block delivers the input and passes the connection data through whether
     * writeData returns or throws, and a ConnectionException is wrapped in a UserError.
     */
    @Override
    public void doWork() throws OperatorException {
        ExampleSet data = inputPort.getData(ExampleSet.class);
        try {
            writeData(data);
        } catch (ConnectionException e) {
            throw new UserError(this, e, "salesforce.delete_connection_error");
        } finally {
            outputPort.deliver(data);
            selector.passDataThrough();
        }
    }

    private void writeData(ExampleSet data) throws OperatorException, ConnectionException {
        // An empty set returns before the ID check and before any connection is opened, so it
        // produces only a warning.
        if (data.size() == 0) {
            LogService.getRoot().log(Level.WARNING, "Input example set was empty, no records deleted.");
            return;
        }

        // check the existence of the ID attribute
        Attribute idAtt = data.getAttributes().getId();
        if (idAtt == null) {
            throw new UserError(this, "salesforce.delete_missing_id");
        }

        // connect to Salesforce
        PartnerConnection partnerConnection = cachedConnection.connect();
        boolean skipInvalid = getParameterAsBoolean(PARAMETER_SKIP_INVALID);
        // All-or-none is the inverse of skip_invalid, so without skipping, one failing record in a
        // delete call makes that whole call fail.
        partnerConnection.setAllOrNoneHeader(!skipInvalid);

        // go through the complete example set and write the ids to delete to a list of arrays
        List<String[]> listOfIDs = new LinkedList<>();
        // Arrays are sized exactly: with MAX_ENTRIES 200 and 450 examples they hold 200, 200 and
        // 50 IDs, so no array carries empty slots.
        String[] ids = new String[Math.min(SalesforceTools.MAX_ENTRIES, data.size())];
        listOfIDs.add(ids);
        int i = 0;
        int batchCounter = 0;
        for (Example example : data) {
            // A new array starts each time i reaches a multiple of MAX_ENTRIES; at i = 400,
            // batchCounter becomes 2 and the size is min(200, 450 - 400) = 50.
            if (i > 0 && (i % SalesforceTools.MAX_ENTRIES == 0)) {
                batchCounter++;
                ids = new String[Math.min(SalesforceTools.MAX_ENTRIES, data.size() - SalesforceTools.MAX_ENTRIES * batchCounter)];
                listOfIDs.add(ids);
            }
            String id = example.getNominalValue(idAtt);
            // i % MAX_ENTRIES is the slot within the current array, e.g. example 405 goes to index
            // 5 of the third array.
            ids[i % SalesforceTools.MAX_ENTRIES] = id;
            i++;
        }

        // now run the delete
        checkForStop();
        for (String[] idArray : listOfIDs) {
            // One delete call per array, in input order; a failure in a later call does not undo
            // deletions made by earlier calls.
            DeleteResult[] deleteResults = partnerConnection.delete(idArray);
            for (DeleteResult result : deleteResults) {
                // checks whether the deletion was successful
                if (!result.isSuccess()) {
                    // check whether errors should be skipped
                    if (!skipInvalid) {
                        // A failed result without errors is ignored even when not skipping;
                        // otherwise only the first error message is reported.
                        if (result.getErrors().length > 0) {
                            throw new UserError(this, "salesforce.delete_error", result.getErrors()[0].getMessage());
                        }
                    }
                }
            }
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));

        types.add(new ParameterTypeBoolean(PARAMETER_SKIP_INVALID, "If selected, any failed deletion of an entry causes all changes for the call to be rolled back.", false, true));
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
        // Adds the connection-management version change to those the parent already declares.
        return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
    }
}
