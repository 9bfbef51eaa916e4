/*
 * Deletes a file or directory in Azure Data Lake Storage Gen1, taking the target either from a
 * cloud file object on the file port or from the file parameter together with a configured
 * connection. The constructor sets up the metadata rules in a fixed order. Pass-through comes
 * first, then connection rules wrapped so they run only while the file port is unconnected, then
 * checks on the file port's provider annotation, on a missing path and on both inputs being
 * connected. doWork picks the source, deletes plainly or recursively, maps failures to user errors
 * and finally passes the through ports' data on. The connection selector is stored through the
 * ConnectionSelectionProvider methods and read by the setup rules.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.microsoft.azure.datalake.store.ADLException;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.operator.base.CloudConnection;
import com.solrevex.extension.cloud.connectivity.utils.LazyLoadedBufferedFileObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.WrapperOperatorRuntimeException;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.ConnectToQuickFix;
import com.solrevex.operator.ports.quickfix.DisconnectQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;

/**
 * Implements ConnectionSelectionProvider so that the connection adapter framework can hand this
 * operator a selector, which the setup rules later query for the connection input port.
 */
public class AzureDataLakeDelete extends Operator implements ConnectionSelectionProvider {

    /**
     * Key of {@link ParameterTypeRemoteFile}
     */
    public static final String PARAMETER_FILE = "file";

    /**
     * Key of {@link ParameterTypeBoolean}.
     */
    public static final String PARAMETER_NO_FILE_ERROR = "fail_if_missing";

    /**
     * Key of {@link ParameterTypeBoolean}.
     */
    public static final String PARAMETER_RECURSIVE = "recursive";

    /**
     * The Input port to read data from.
     */
    private InputPort fileInputPort = getInputPorts().createPort(PARAMETER_FILE);

    /** Through ports, whose data is passed on once the delete is done. */
    private final PortPairExtender dummyPorts;

    /**
     * Filled once in the constructor by createConnectionParametersAndRules and appended to the
     * parameter list on each getParameterTypes call, so it must be set before the parameters are
     * first requested.
     */
    private Collection<ParameterType> connectionTypes;

    /**
     * May still be null when rules run, which is why every rule checks it before asking for its
     * input port.
     */
    private ConnectionInformationSelector selector;

    /**
     * When the file port is connected it validates what arrives there. Otherwise, and only if no
     * connection input is connected either, it requires a non-empty file parameter.
     */
    protected class FileInputAndConnectionPortSetupRule implements MDTransformationRule {

        @Override
        public void transformMD() {
            if (fileInputPort.isConnected()) {
                transformMDIfFilePortConnected();
            } else if (getConnectionSelector() == null || getConnectionSelector().getInput() == null || !getConnectionSelector().getInput().isConnected()) {
                transformMDIfNoPortConnected();
            }
        }

        private void transformMDIfFilePortConnected() {
            // Missing metadata or a missing "Cloud-Provider-Type" annotation yields
            // wrong_file_type. An annotation naming any provider other than Gen1 yields
            // wrong_cloud_provider with that name. Both errors offer a quick fix that disconnects
            // the file port.
            if (fileInputPort.getMetaData() != null && fileInputPort.getMetaData().getAnnotations().get("Cloud-Provider-Type") != null) {
                if (!"Azure Data Lake Storage Gen1".equals(fileInputPort.getMetaData().getAnnotations().get("Cloud-Provider-Type"))) {
                    String actualProvider = fileInputPort.getMetaData() == null ? "Unknown cloud provider" : fileInputPort.getMetaData().getAnnotations().get("Cloud-Provider-Type");
                    actualProvider = actualProvider == null ? "Unknown cloud provider" : actualProvider;
                    fileInputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, fileInputPort, Collections.singletonList(new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort)), "azure.datalake.wrong_cloud_provider", new Object[] {actualProvider}));
                }
            } else {
                fileInputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, fileInputPort, Collections.singletonList(new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort)), "azure.datalake.wrong_file_type", new Object[] {}));
            }
        }

        private void transformMDIfNoPortConnected() {
            try {
                // A null or empty value is turned into an UndefinedParameterError so that one
                // catch block covers both this case and the same exception thrown by getParameter
                // itself.
                if (getParameter(PARAMETER_FILE) == null || "".equals(getParameter(PARAMETER_FILE))) {
                    throw new UndefinedParameterError("");
                }
            } catch (UndefinedParameterError undefinedParameterError) {
                fileInputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, fileInputPort, getQuickFixes(), "input_missing",
                        new Object[]{getName() + "." + fileInputPort.getName()}));
            }
        }

        /**
         * Offers a connect quick fix for each unconnected output port in the owner's connection
         * context whose metadata is annotated as Gen1. The list is empty when there is no owner or
         * context. IncompatibleMDClassException is wrapped in a runtime exception because
         * transformMD cannot throw checked exceptions.
         */
        private List<QuickFix> getQuickFixes() {
            List<QuickFix> fixes = new LinkedList<>();
            if (fileInputPort.getPorts().getOwner() != null && fileInputPort.getPorts().getOwner().getConnectionContext() != null) {
                for (OutputPort outputPort : fileInputPort.getPorts().getOwner().getConnectionContext().getAllOutputPorts()) {
                    try {
                        if (!outputPort.isConnected() && outputPort.getMetaData(MetaData.class) != null && "Azure Data Lake Storage Gen1".equals(outputPort.getMetaData(MetaData.class).getAnnotations().get("Cloud-Provider-Type"))) {
                            fixes.add(new ConnectToQuickFix(fileInputPort, outputPort));
                        }
                    } catch (IncompatibleMDClassException e) {
                        throw new WrapperOperatorRuntimeException(new OperatorException("Error while getting quickfixes.", e));
                    }
                }
                return fixes;
            } else {
                return fixes;
            }
        }
    }

    /**
     * Flags the case where a file object and a connection are both supplied, putting the error on
     * the connection input with quick fixes that disconnect either one.
     */
    protected class BothFileInputAndConnectionportConnectedSetupRule implements MDTransformationRule {

        @Override
        public void transformMD() {
            if (fileInputPort.isConnected() && getConnectionSelector() != null && getConnectionSelector().getInput() != null && getConnectionSelector().getInput().isConnected()) {
                InputPort connectionInputPort = getConnectionSelector().getInput();
                getConnectionSelector().getInput().addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, connectionInputPort, getQuickFixes(), "delete.both_connected", new Object[] {}));
            }
        }

        private List<QuickFix> getQuickFixes() {
            // Only reached from transformMD after its null checks, so the selector and its input
            // are non-null here.
            InputPort connectionInputPort = getConnectionSelector().getInput();
            return Arrays.asList(new DisconnectQuickFix(connectionInputPort.getOpposite(), connectionInputPort), new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort));
        }
    }

    /**
     * Suppresses the wrapped rule whenever the file port is connected, because the file object
     * then brings its own connection and connection-related setup errors would be spurious.
     */
    protected class ConnectionRuleWrapper implements MDTransformationRule {

        private MDTransformationRule rule;

        public ConnectionRuleWrapper(MDTransformationRule rule) {
            this.rule = rule;
        }

        @Override
        public void transformMD() {
            if (!fileInputPort.isConnected()) {
                rule.transformMD();
            }
        }
    }

    public AzureDataLakeDelete(OperatorDescription description) {
        super(description);
        // Extensible "through" port pairs whose data doWork forwards unchanged after the delete.
        dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());
        dummyPorts.start();
        List<MDTransformationRule> rules = new ArrayList<>();
        rules.add(dummyPorts.makePassThroughRule());
        MDTransformationRule connectionRule = ConnectionAdapterHandler.createProcessSetupRule(this);
        rules.add(new ConnectionRuleWrapper(connectionRule));
        rules.add(new FileInputAndConnectionPortSetupRule());
        rules.add(new BothFileInputAndConnectionportConnectedSetupRule());
        // Must run before the transformer's rules are read below, so that any rules registered
        // while the connection parameters are created are included and get wrapped.
        createConnectionParametersAndRules();
        // Rules already on the transformer are re-collected. PassThroughRule instances stay
        // unwrapped so data still flows, while every other rule is made conditional on the file
        // port being unconnected.
        getTransformer().getRules().forEach(rule -> {
            if (rule instanceof PassThroughRule) {
                rules.add(rule);
            } else {
                rules.add(new ConnectionRuleWrapper(rule));
            }
        });
        // Clearing and re-adding, rather than appending, keeps the old rules from also running
        // unwrapped and fixes the final order as built above.
        getTransformer().clearRules();
        rules.forEach(getTransformer()::addRule);
    }

    @Override
    public void doWork() throws OperatorException {
        String resourceId;
        CloudConnection connection;
        // A connected file port takes precedence: both the resource name and the connection then
        // come from the delivered file object, and the file and connection parameters are ignored.
        if (fileInputPort.isConnected()) {
            LazyLoadedBufferedFileObject file = fileInputPort.getDataOrNull(LazyLoadedBufferedFileObject.class);
            // getDataOrNull yields null when nothing of the expected type arrived, which is
            // reported with "unknown" as the resource name.
            if (file == null) {
                throw new UserError(this, "azure.datalake.delete_failed",
                        new Object[] {"unknown", "No appropriate data is delivered to the file port of delete operator."});
            }
            resourceId = file.getCloudResourceName();
            connection = file.getConnection();
        } else {
            resourceId = getParameterAsString(PARAMETER_FILE);
            connection = getConnection();
        }
        try {
            boolean success;
            if (getParameterAsBoolean(PARAMETER_RECURSIVE)) {
                success = connection.deleteResourceRecursive(resourceId);
            } else {
                success = connection.deleteResource(resourceId);
            }
            // A false result from the delete is an error only when fail_if_missing is set;
            // otherwise execution continues as if the delete had succeeded.
            if (!success && getParameterAsBoolean(PARAMETER_NO_FILE_ERROR)) {
                throw new UserError(this, "azure.datalake.not_exists", resourceId);
            }
        } catch (IOException e) {
            // The message key is chosen by getDeleteFailedKey, and the resource id and the
            // exception text fill the message arguments.
            throw new UserError(this, getDeleteFailedKey(e), resourceId, e.getMessage());
        }
        // Reached only after a successful or tolerated delete, so downstream operators on the
        // through ports run after the deletion.
        dummyPorts.passDataThrough();

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        parameterTypes.addAll(connectionTypes);

        // The file system view is bound to this operator so that the chooser browses with the
        // operator's own connection parameter.
        ParameterTypeRemoteFile type = new ParameterTypeRemoteFile(PARAMETER_FILE,
                "The file in Azure Data Lake Storage. Note that you need Read and Execute permissions on the root "
                        + "directory to be able to list its content.", new AzureDataLakeFileSystemView(this));
        // Directories are selectable as well, which is what the recursive option applies to.
        type.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        type.setOptional(false);
        type.setExpert(false);
        type.registerDependencyCondition(new PortConnectedCondition(this, () -> fileInputPort, true, false));
        parameterTypes.add(type);

        ParameterType recursive = new ParameterTypeBoolean(PARAMETER_RECURSIVE,
                "If checked and a directory is chosen, the operator deletes all paths beneath the directory.", false, true);
        recursive.registerDependencyCondition(new PortConnectedCondition(this, () -> fileInputPort, false, false));
        parameterTypes.add(recursive);

        parameterTypes.add(new ParameterTypeBoolean(PARAMETER_NO_FILE_ERROR,
                "Determines whether an exception should be generated if the file is not found.", false, false));
        return parameterTypes;
    }

    @Override public ConnectionInformationSelector getConnectionSelector() {
        return selector;
    }

    @Override public void setConnectionSelector(ConnectionInformationSelector selector) {
        this.selector = selector;
    }

    /**
     * Resolves the adapter for the "connection" parameter of type "cloud-azure-datalakestorage"
     * and casts it. A ConfigurationException becomes the configuration_read user error.
     */
    private AzureDataLakeConnection getConnection() throws UserError {
        try {
            return (AzureDataLakeConnection) ConnectionAdapterHandler.getAdapter(this,
                    "connection", "cloud-azure-datalakestorage");
        } catch (ConfigurationException e) {
            throw new UserError(this, e, "azure.datalake.configuration_read");
        }
    }

    private void createConnectionParametersAndRules() {
        ParameterTypeConfigurable configurable = new ParameterTypeConfigurable("connection",
                "The Azure Data Lake Storage Gen1 connection.", "cloud-azure-datalakestorage");
        connectionTypes = ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-datalakestorage", configurable);

        for (ParameterType t : connectionTypes) {
            // Each connection parameter depends on the file port being unconnected, matching
            // doWork, which ignores these parameters when a file object is supplied.
            t.registerDependencyCondition(new ParameterCondition(this, true) {
                @Override
                public boolean isConditionFullfilled() {
                    return !fileInputPort.isConnected();
                }
            });
        }
    }

    /**
     * Picks a more specific message for a 403 ADLException whose remote message contains "not
     * empty" in any case. For example, a 403 with "Directory Not Empty" lowercases to "directory
     * not empty" and returns delete_failed_not_empty. A 404, or any IOException that is not an
     * ADLException, returns the generic delete_failed.
     */
    private String getDeleteFailedKey(IOException e) {
        if (e instanceof ADLException) {
            ADLException ae = (ADLException) e;
            if (ae.httpResponseCode == 403 && ae.remoteExceptionMessage.toLowerCase(Locale.getDefault()).contains("not empty")) {
                return "azure.datalake.delete_failed_not_empty";
            }
        }
        return "azure.datalake.delete_failed";
    }
}
