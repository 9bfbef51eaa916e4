package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionTypeInformationSelector;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Abstract base operator for Google Storage operators to implement. Contains the selector for the
 * connection selection to be used in subclasses.
 *
 */
public abstract class GoogleStorageOperator extends Operator implements ConnectionSelectionProvider {

    /** accepted Google services */
    protected static final Collection<GoogleService> ACCEPTED_SERVICES =
            Collections.unmodifiableCollection(Arrays.asList(GoogleStorageService.INSTANCE));

    protected GoogleServiceConnectionTypeInformationSelector connectionInformationSelector;

    /**
     * To be called in the constructor to setup the ports in correct order.
     */
    protected abstract void setupPortsBeforeConnectionPort();

    /**
     * Creates a new operator to handle Google Storage resources by initializing the {@link
     * GoogleServiceConnectionTypeInformationSelector}.
     *
     * @param description
     *         the description of the operator
     */
    public GoogleStorageOperator(OperatorDescription description) {
        super(description);

        setupPortsBeforeConnectionPort();

        connectionInformationSelector =
                new GoogleServiceConnectionTypeInformationSelector(this, ACCEPTED_SERVICES);

        connectionInformationSelector.makeDefaultPortTransformation();
    }

    @Override
    public void doWork() throws OperatorException {
        // check service type
        ProcessSetupError error = connectionInformationSelector.checkConnectionTypeMatch(this);
        if (error != null) {
            throw new UserError(this, "google.selector.service_type_error", error.getMessage());
        }
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return connectionInformationSelector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector connectionSelector) {
        throw new UnsupportedOperationException("Setting new selector for operator of type '"
                + getClass().getCanonicalName() + "' is not supported.");
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        final ParameterTypeConfigurable connectionConfigurable = new ParameterTypeConfigurable(
                "connection", "The Google Storage connection.",
                "google-cloud-storage");

        // add the connection parameter (according to selected selector)
        types.addAll(connectionInformationSelector.getConnectionParameterTypes(this, "google-cloud-storage",
                connectionConfigurable));

        return types;
    }

}
