package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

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

import javax.swing.JFileChooser;

/**
 * Operator for deleting Azure Blob Storage resources like files.
 */
public class AzureBlobStorageDelete extends Operator implements ConnectionSelectionProvider {
    /** Parameter key for the file parameter */
    public static final String PARAMETER_FILE = "file";
    /** Parameter key for the no file error parameter */
    public static final String PARAMETER_NO_FILE_ERROR = "fail_if_missing";

    /** input port for files coming from other cloud operators */
    private InputPort fileInputPort = getInputPorts().createPort("file");
    /** through ports, whose data is passed on once the delete is done */
    private final PortPairExtender dummyPorts;
    /** parameter types for the connection parameters */
    private Collection<ParameterType> connectionTypes;
    /** the connection selector */
    private ConnectionInformationSelector selector;

    /**
     * Rule to ensure that if a connection is present, the file parameter is set up correctly.
     * Updates only error messages.
     */
    protected class FileInputAndConnectionPortSetupRule implements MDTransformationRule {

        @Override
        public void transformMD() {
            if (fileInputPort.isConnected()) {
                // if the file port is connected, that is used instead
                transformMDIfFilePortConnected();
            } else if (getConnectionSelector() == null || getConnectionSelector().getInput() == null
                    || !getConnectionSelector().getInput().isConnected()) {
                // if only the connection value is set, check the file parameter contents
                transformMDIfNoPortConnected();
            }
        }

        private void transformMDIfFilePortConnected() {
            // if a file is connected, check the connection is for Azure
            if (fileInputPort.getMetaData() != null
                    && fileInputPort.getMetaData().getAnnotations().get("Cloud-Provider-Type") != null) {
                if (!"Azure Blob Storage"
                        .equals(fileInputPort.getMetaData().getAnnotations().get("Cloud-Provider-Type"))) {
                    String actualProvider = fileInputPort.getMetaData() == null ? "Unknown cloud provider"
                            : fileInputPort.getMetaData().getAnnotations().get("Cloud-Provider-Type");
                    if (actualProvider == null) {
                        actualProvider = "Unknown cloud provider";
                    }
                    fileInputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, fileInputPort,
                            Collections.singletonList(new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort)),
                            "azure.blobstorage.wrong_cloud_provider", actualProvider));
                }
            } else {
                fileInputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, fileInputPort,
                        Collections.singletonList(new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort)),
                        "azure.blobstorage.wrong_file_type"));
            }
        }

        private void transformMDIfNoPortConnected() {
            // if the file parameter is not set, add an error
            try {
                if (getParameter(PARAMETER_FILE) == null || "".equals(getParameter(PARAMETER_FILE))) {
                    throw new UndefinedParameterError("");
                }
            } catch (UndefinedParameterError undefinedParameterError) {
                // no parameter was defined -> add an error on the cloud file input port
                fileInputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, fileInputPort, getQuickFixes(),
                        "input_missing", getName() + "." + fileInputPort.getName()));
            }
        }

        private List<QuickFix> getQuickFixes() {
            //check which ports could be connected
            List<QuickFix> fixes = new LinkedList<>();
            if (fileInputPort.getPorts().getOwner() != null && fileInputPort.getPorts().getOwner().getConnectionContext() != null) {
                for (OutputPort outputPort : fileInputPort.getPorts().getOwner().getConnectionContext().getAllOutputPorts()) {
                    try {
                        if (!outputPort.isConnected() && outputPort.getMetaData(MetaData.class) != null
                                && "Azure Blob Storage".equals(outputPort.getMetaData(MetaData.class).getAnnotations().get("Cloud-Provider-Type"))) {
                            // create quickfix to connect the open output port to this input port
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
     * Rule to check that only the file port or the connection port are connected, not both.
     */
    protected class BothFileInputAndConnectionportConnectedSetupRule implements MDTransformationRule {

        @Override
        public void transformMD() {
            if (fileInputPort.isConnected() && getConnectionSelector() != null &&
                    getConnectionSelector().getInput() != null && getConnectionSelector().getInput().isConnected()) {
                InputPort connectionInputPort = getConnectionSelector().getInput();
                getConnectionSelector().getInput().addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, connectionInputPort, getQuickFixes(),
                        "delete.both_connected"));
            }
        }

        private List<QuickFix> getQuickFixes() {
            InputPort connectionInputPort = getConnectionSelector().getInput();
            return Arrays.asList(new DisconnectQuickFix(connectionInputPort.getOpposite(), connectionInputPort),
                    new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort));
        }
    }


    /**
     * Process setup rule wrapper that prevents the connection rule from running, if the
     * file input port is connected. If that is the case, the checks in
     * {@link FileInputAndConnectionPortSetupRule} take over.
     */
    protected class ConnectionRuleWrapper implements MDTransformationRule {
        private MDTransformationRule rule;

        public ConnectionRuleWrapper(MDTransformationRule rule) {
            super();
            this.rule = rule;
        }

        @Override
        public void transformMD() {
            if (!fileInputPort.isConnected()) {
                rule.transformMD();
            }
        }
    }

    /**
     * Standard constructor
     * @param description the operator description
     */
    public AzureBlobStorageDelete(OperatorDescription description) {
        super(description);

        dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());
        dummyPorts.start();

        List<MDTransformationRule> rules = new ArrayList<>();
        rules.add(dummyPorts.makePassThroughRule());

        // add the connection rule
        MDTransformationRule connectionRule = ConnectionAdapterHandler.createProcessSetupRule(this);
        rules.add(new ConnectionRuleWrapper(connectionRule));

        // add the file port rule
        rules.add(new FileInputAndConnectionPortSetupRule());

        // add both file input and connection port rule
        rules.add(new BothFileInputAndConnectionportConnectedSetupRule());

        createConnectionParametersAndRules();

        // add the parameter rules, in case they are defined
        getTransformer().getRules().forEach(rule -> {
            if (rule instanceof PassThroughRule) {
                rules.add(rule);
            } else {
                rules.add(new ConnectionRuleWrapper(rule));
            }
        });

        getTransformer().clearRules();
        rules.forEach(getTransformer()::addRule);

    }

    @Override
    public void doWork() throws OperatorException {

        // get the resource name from connection or file
        String resourceId;
        CloudConnection connection;
        if (fileInputPort.isConnected()) {
            LazyLoadedBufferedFileObject file = fileInputPort.getDataOrNull(LazyLoadedBufferedFileObject.class);
            if (file == null) {
                throw new UserError(this, "azure.blobstorage.delete_failed", "unknown", "No appropriate data is delivered to the file port of delete operator.");
            }
            resourceId = file.getCloudResourceName();
            connection = file.getConnection();
        } else {
            resourceId = getParameterAsString(PARAMETER_FILE);
            connection = getConnection();
        }

        try {
            boolean success = connection.deleteResource(resourceId);
            if (!success && (getParameterAsBoolean(PARAMETER_NO_FILE_ERROR))) {
                throw new UserError(this, "azure.blobstorage.not_exists", resourceId);
            }
        } catch (IOException e) {
            throw new UserError(this, "azure.blobstorage.delete_failed", resourceId, e.getMessage());
        }
        dummyPorts.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();

        // add the connection parameters
        parameterTypes.addAll(connectionTypes);

        // path parameter
        ParameterTypeRemoteFile type =
                new ParameterTypeRemoteFile(PARAMETER_FILE,
                        "The file in Azure Blob Storage. Note that you need Read and Execute permissions on the root directory to be able to list its content.",
                        new AzureBlobFileSystemView(this));
        type.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        type.setOptional(false);
        type.setExpert(false);
        type.registerDependencyCondition(new PortConnectedCondition(this, () -> fileInputPort, true, false));

        parameterTypes.add(type);

        parameterTypes.add(new ParameterTypeBoolean(PARAMETER_NO_FILE_ERROR, "Determines whether an exception should be generated if the file is not found.",
                false, false));


        return parameterTypes;
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return selector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
        this.selector = selector;
    }

    /**
     * Get the configured connection or throws an error
     *
     * @return the configured connection
     * @throws UserError
     *             if the connection cannot be retrieved
     */
    private AzureBlobConnection getConnection() throws UserError {
        try {
            return (AzureBlobConnection) ConnectionAdapterHandler
                    .getAdapter(this, "connection", "cloud-azure-blobstorage");
        } catch (ConfigurationException e) {
            throw new UserError(this, e, "azure.blobstorage.configuration_read");
        }
    }

    /**
     * Create the connection parameter types and their dependency rules.
     */
    private void createConnectionParametersAndRules() {
        // connection parameter type
        ParameterTypeConfigurable configurable = new ParameterTypeConfigurable("connection", "The Azure Blob Storage connection.",
                "cloud-azure-blobstorage");
        connectionTypes = ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-blobstorage", configurable);
        for (ParameterType t : connectionTypes) {
            t.registerDependencyCondition(new ParameterCondition(this, true) {
                @Override
                public boolean isConditionFullfilled() {
                    return !fileInputPort.isConnected();
                }
            });
        }

    }
}
