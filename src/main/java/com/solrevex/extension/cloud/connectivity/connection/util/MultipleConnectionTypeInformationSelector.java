/*
 * Extends the connection selector so that an operator can accept connections of several types
 * instead of one. An immutable set of accepted type ids drives type resolution, the setup checks
 * and the location parameter offered to the user. getConnectionType prefers the type from
 * metadata, then the type of the resolved connection, then falls back to one accepted type.
 * checkConnectionTypeMatch steps through repository errors, handler registration, a subclass hook
 * and finally set membership, and returns the first problem it finds. Errors go on the input port
 * when the connection arrives through it, and otherwise on the operator with a parameter quick
 * fix.
 */
package com.solrevex.extension.cloud.connectivity.connection.util;

import static com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity.OPERATOR_PARAMETER_CONNECTION;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.ConnectionInformationMetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeConnectionLocation;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * changes an information selector to be able to handle multiple connection types
 *
 */
public class MultipleConnectionTypeInformationSelector extends ConnectionInformationSelector {

    /**
     * Duplicate constructor arguments collapse into one entry. Iteration follows HashSet order,
     * not argument order, which affects the fallback type and the order of names in error
     * messages.
     */
    private final Set<String> acceptedConnectionTypes;

    public MultipleConnectionTypeInformationSelector(Operator operator, String... acceptedConnectionTypes) {
        // Creates pass-through input and output ports named connection on the operator, so a
        // connection object can flow through it.
        this(operator.getInputPorts().createPassThroughPort(OPERATOR_PARAMETER_CONNECTION),
                operator.getOutputPorts().createPassThroughPort(OPERATOR_PARAMETER_CONNECTION), operator,
                acceptedConnectionTypes);
    }

    public MultipleConnectionTypeInformationSelector(InputPort input, OutputPort output, ParameterHandler handler,
                                                     String... acceptedConnectionTypes) {
        // The parent's single-type argument is null; all type checks here use
        // acceptedConnectionTypes instead.
        super(input, output, handler, null);
        this.acceptedConnectionTypes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(acceptedConnectionTypes)));
    }

    @Override
    public String getConnectionType() {
        try {
            // A repository failure while reading metadata is ignored, and resolution continues
            // with the actual connection.
            ConnectionInformationMetaData md = getMetaDataOrThrow();
            if (md != null) {
                if (md.getConnectionType() != null) {
                    return md.getConnectionType();
                }
            }
        } catch (RepositoryException e) {
            // nothing to do
        }

        try {
            // When the metadata gives no type, the type comes from the resolved connection's
            // configuration.
            ConnectionInformation connection = getConnection();
            return connection.getConfiguration().getType();
        } catch (UserError e) {
            // MD said, there is an input but no specific type
            if (acceptedConnectionTypes.isEmpty()) {
                return null;
            }
            return acceptedConnectionTypes.iterator().next();
        }
    }

    public Collection<String> getAcceptedConnectionTypes() {
        // Returns the unmodifiable set itself, so callers cannot add types through it.
        return acceptedConnectionTypes;
    }

    @Override
    protected ProcessSetupError createProcessSetupError(Operator operator, String errorKey, Object... i18nArgs) {
        List<ParameterSettingQuickFix> parameterSetting = Collections.singletonList(new ParameterSettingQuickFix(operator,
                "connection_entry"));
        // A connected input port means the connection comes from upstream, so the error goes on
        // that port without a quick fix. Otherwise it goes on the operator, with a fix that points
        // at the connection_entry parameter.
        Port conInput = getInput();
        boolean connectionFromPort = conInput != null && conInput.isConnected();
        if (connectionFromPort) {
            return new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, conInput, Collections.emptyList(),
                    errorKey, i18nArgs);
        }
        return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(), parameterSetting,
                errorKey, i18nArgs);
    }

    /**
     * perform additional connection checks instead of only checking the type. Return <code>null</code> if you have
     * nothing to add to {@link #checkConnectionTypeMatch(Operator)}
     */
    protected ProcessSetupError performAdditionalConnectionChecks(Operator operator, String connectionTypeUsed) {
        // The default returns null. A non-null result from a subclass is returned before the
        // membership test, so it takes precedence over a mismatch error.
        return null;
    }

    /**
     * Checks whether the metadata matches the expected type.
     *
     * @return a setup violation or {@code null} if everything is fine (or the metadata cannot be determined).
     */
    @Override
    public ProcessSetupError checkConnectionTypeMatch(Operator operator) {
        List<ParameterSettingQuickFix> parameterSetting = Collections.singletonList(new ParameterSettingQuickFix(operator,
                getParameterKey()));
        ConnectionInformationMetaData metaData;
        try {
            // Null metadata means nothing can be checked yet, so no error is reported.
            metaData = getMetaDataOrThrow();
            if (metaData == null) {
                return null;
            }
        } catch (RepositoryException e) {
            // A non-null exception message is used as the error key and marked absolute. Otherwise
            // the generic repository error key is used.
            String errorKey = e.getMessage();
            boolean isAbsolute = errorKey != null;
            if (!isAbsolute) {
                errorKey = "connection.repository_error";
            }
            return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
                    parameterSetting, isAbsolute, errorKey);
        }

        // With no accepted types, any connection passes.
        if (acceptedConnectionTypes.isEmpty()) {
            return null;
        }

        // Check, if the types can be handled by the extension
        Optional<SimpleProcessSetupError> error = acceptedConnectionTypes.stream()
                .map(wantedType -> {
                    // Reports the first accepted type, in set order, that no registered handler
                    // knows. This runs before the found type is examined, so a missing handler is
                    // reported instead of a type mismatch.
                    if (!ConnectionHandlerRegistry.getInstance().isTypeKnown(wantedType)) {
                        return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
                                "connection.no_handler_registered", wantedType);
                    }
                    return null;
                }).filter(Objects::nonNull).findFirst();
        if (error.isPresent()) {
            return error.get();
        }

        // The metadata might have a different type, check that
        String foundType = metaData.getConnectionType();
        // Metadata without a type cannot be compared, so it passes.
        if (foundType == null) {
            return null;
        }

        // try some additional connection checks
        ProcessSetupError additionalChecks = performAdditionalConnectionChecks(operator, foundType);
        if (additionalChecks != null) {
            return additionalChecks;
        }

        if (acceptedConnectionTypes.stream().anyMatch(wantedType -> wantedType.equals(foundType))) {
            return null;
        }

        // Builds the argument from the localized names of the accepted types, each quoted and
        // joined with " or ". For example, types named A and B give "A" or "B", followed by the
        // localized name of the found type.
        return createProcessSetupError(operator, "connection.mismatched_type",
                acceptedConnectionTypes.stream()
                        .map(ConnectionI18N::getTypeName)
                        .map(name -> "\"" + name + "\"")
                        .collect(Collectors.joining(" or ")),
                ConnectionI18N.getTypeName(foundType));
    }

    public List<ParameterType> getConnectionParameterTypes(Operator operator, String typeId,
                                                           ParameterTypeConfigurable oldParameter) {
        // Starts from the default parameters for typeId and replaces each connection location
        // parameter with one bound to this selector's key and limited to the accepted types. The
        // replacement also receives every dependency condition of the parameter it replaces.
        List<ParameterType> res = ConnectionAdapterHandler.getConnectionParameters(operator, typeId, oldParameter);
        res = res.stream().map(pType -> {
            if (pType instanceof ParameterTypeConnectionLocation) {
                Collection<ParameterCondition> depConditions = pType.getDependencyConditions();
                ParameterTypeConnectionLocation newType = new ParameterTypeConnectionLocation(getParameterKey(),
                        "Select a connection from a repository", acceptedConnectionTypes.toArray(new String[]{}));
                depConditions.forEach(newType::registerDependencyCondition);
                return newType;
            }
            return pType;
        }).collect(Collectors.toList());
        return res;
    }
}
