/*
 * Deletes one object or directory from Amazon S3 as a process operator. The target comes either
 * from a file object delivered on the file input port, which carries its own resource name and
 * connection, or from the file parameter combined with the configured S3 connection. The
 * constructor gathers every metadata rule into one ordered list. In that list, connection checks
 * are wrapped to run only while the file port is disconnected. The inner rules report a wrong
 * provider, a missing target, or both inputs being connected. After the delete, doWork hands the
 * through ports' data on unchanged.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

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

import javax.swing.JFileChooser;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AmazonS3Delete extends Operator implements ConnectionSelectionProvider {

    public static final String PARAMETER_FILE = "file";
    public static final String PARAMETER_NO_FILE_ERROR = "fail_if_missing";
    public static final String PARAMETER_RECURSIVE = "recursive";

    /** File input port. */
    private InputPort fileInputPort = getInputPorts().createPort("file");

    /** Through ports, whose data is passed on once the delete is done. */
    private final PortPairExtender dummyPorts;

    /**
     * Created once in the constructor and appended by getParameterTypes, so it must be set before
     * getParameterTypes runs.
     */
    private Collection<ParameterType> connectionTypes;
    /**
     * Supplied from outside through setConnectionSelector; the metadata rules check it and its
     * input port for null before use.
     */
    private ConnectionInformationSelector selector;

    /**
     * With the file port connected it inspects the incoming metadata. When neither the file port
     * nor the connection input is connected, it requires the file parameter. With only the
     * connection input connected, it reports nothing.
     */
    protected class FileInputAndConnectionPortSetupRule implements  MDTransformationRule {
        @Override
        public void transformMD() {
            if(fileInputPort.isConnected()) {
                transformMDIfFilePortConnected();
            } else if(getConnectionSelector() == null || getConnectionSelector().getInput() == null ||
                    !getConnectionSelector().getInput().isConnected()) {
                transformMDIfNoPortConnected();
            }
        }

        private void transformMDIfFilePortConnected() {
            // Metadata without a Cloud-Provider-Type annotation cannot be an S3 file object, so
            // the port gets an error whose only fix disconnects it.
            if(fileInputPort.getMetaData() == null || fileInputPort.getMetaData().getAnnotations()
                    .get("Cloud-Provider-Type") == null) {
                fileInputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, fileInputPort,
                        Collections.singletonList(new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort)),
                        "amazon.wrong_file_type"));
            } else if (!"Amazon S3".equals(fileInputPort.getMetaData().getAnnotations()
                    .get("Cloud-Provider-Type"))) {
                String actualProvider = fileInputPort.getMetaData() == null ? "Unknown cloud provider" :
                        fileInputPort.getMetaData().getAnnotations().get("Cloud-Provider-Type");
                if(actualProvider == null) {
                    actualProvider = "Unknown cloud provider";
                }
                fileInputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, fileInputPort,
                        Collections.singletonList(new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort)),
                        "amazon.wrong_cloud_provider", new Object[]{actualProvider}));
            }
        }

        private void transformMDIfNoPortConnected() {
            try {
                // An empty value is turned into the same UndefinedParameterError that getParameter
                // throws for an unset parameter, so both cases reach one error with the connect
                // quick fixes.
                if(getParameter(PARAMETER_FILE) == null || "".equals(getParameter(PARAMETER_FILE))) {
                    throw new UndefinedParameterError("");
                }
            } catch (UndefinedParameterError undefinedParameterError) {
                fileInputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, fileInputPort,
                        getQuickFixes(), "input_missing", getName()+"."+fileInputPort.getName()));
            }
        }
        /**
         * Offers a connect fix for every unconnected output port in the owner's connection context
         * whose metadata is annotated as Amazon S3; the list stays empty when the owner or its
         * context is null.
         */
        private List<QuickFix> getQuickFixes() {
            List<QuickFix>  fixes = new LinkedList<>();
            if(fileInputPort.getPorts().getOwner() != null && fileInputPort.getPorts().getOwner().getConnectionContext() != null) {
                for (OutputPort outputPort : fileInputPort.getPorts().getOwner().getConnectionContext().getAllOutputPorts()) {
                    try {
                        if (!outputPort.isConnected() && outputPort.getMetaData(MetaData.class) != null && "Amazon S3"
                                .equals(outputPort.getMetaData(MetaData.class).getAnnotations().get("Cloud-Provider-Type"))) {
                            fixes.add(new ConnectToQuickFix(fileInputPort, outputPort));
                        }
                    } catch (IncompatibleMDClassException exception) {
                            // transformMD declares no checked exceptions, so the metadata class
                            // error is wrapped in a runtime exception.
                            throw new WrapperOperatorRuntimeException(new OperatorException("Error while getting quickfixes.", exception));
                    }
                }
            }
            return fixes;
        }
    }

    /**
     * A file object and a connection cannot both be used, so the error sits on the connection
     * input and its two fixes disconnect either port.
     */
    protected class BothFileInputAndConnectionportConnectedSetupRule implements MDTransformationRule {
        @Override
        public void transformMD() {
            if(fileInputPort.isConnected() && getConnectionSelector() != null && getConnectionSelector().getInput() != null
                    && getConnectionSelector().getInput().isConnected()) {
                InputPort connectionInputPort = getConnectionSelector().getInput();
                getConnectionSelector().getInput().addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR,
                        connectionInputPort, getQuickFixes(), "delete.both_connected"));
            }
        }

        private List<QuickFix> getQuickFixes() {
            InputPort connectionInputPort = getConnectionSelector().getInput();
            return Arrays.asList(new DisconnectQuickFix(connectionInputPort.getOpposite(), connectionInputPort),
                    new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort));
        }
    }

    /**
     * Silences the wrapped rule while the file port is connected, since the connection then comes
     * from the file object and connection checks do not apply.
     */
    protected class ConnectionRuleWrapper implements MDTransformationRule {
        private MDTransformationRule rule;

        public ConnectionRuleWrapper(MDTransformationRule rule) {
            this.rule = rule;
        }

        @Override
        public void transformMD() {
            if(!fileInputPort.isConnected()) {
                rule.transformMD();
            }
        }
    }

    public AmazonS3Delete(final OperatorDescription description) {
        super(description);
        dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());
        dummyPorts.start();
        List<MDTransformationRule> rules = new ArrayList<>();
        rules.add(dummyPorts.makePassThroughRule());
        // The rule for the connection input is wrapped so it only runs while no file object is
        // connected.
        MDTransformationRule connectionRule = ConnectionAdapterHandler.createProcessSetupRule(this);
        rules.add(new ConnectionRuleWrapper(connectionRule));
        rules.add(new FileInputAndConnectionPortSetupRule());
        rules.add(new BothFileInputAndConnectionportConnectedSetupRule());
        createConnectionParametersAndRules();
        // Rules already on the transformer are collected after the connection parameters exist;
        // pass-through rules are kept as they are, and all others are wrapped to stay silent while
        // the file port is connected.
        getTransformer().getRules().forEach(rule -> {
            if(rule instanceof PassThroughRule) {
                rules.add(rule);
            } else {
                rules.add(new ConnectionRuleWrapper(rule));
            }
        });
        // Clearing and re-adding makes the assembled list the transformer's only rules, in this
        // order.
        getTransformer().clearRules();
        rules.forEach(getTransformer()::addRule);
    }

    @Override
    public void doWork() throws OperatorException {
        String resourceId;
        CloudConnection connection;
        if(fileInputPort.isConnected()) {
            // getDataOrNull gives null when the port holds no LazyLoadedBufferedFileObject, which
            // is reported as a failed delete of an unknown resource.
            LazyLoadedBufferedFileObject file = fileInputPort.getDataOrNull(LazyLoadedBufferedFileObject.class);
            if(file ==null) {
                throw new UserError(this, "amazon.delete_failed", "unknown", "No appropriate data is delivered to the file port " +
                        "of delete operator.");
            }
            // Resource name and connection both come from the file object, so the connection
            // parameters are ignored on this path.
            resourceId = file.getCloudResourceName();
            connection = file.getConnection();
        } else {
            resourceId = getParameterAsString(PARAMETER_FILE);
            connection = getConnection();
        }
        try {
            boolean success;
            // The recursive flag picks the call that also removes everything beneath a directory.
            if (getParameterAsBoolean(PARAMETER_RECURSIVE)) {
                success = connection.deleteResourceRecursive(resourceId);
            } else {
            success = connection.deleteResource(resourceId);
            }
            // A false result raises an error only when fail_if_missing is set; otherwise the
            // operator goes on as if the delete succeeded.
            if(!success && getParameterAsBoolean(PARAMETER_NO_FILE_ERROR)) {
                throw new UserError(this, "amazon.not_exists", resourceId);
            }
        } catch (IOException e) {
            // I/O failures become a user error that names the resource and the cause.
            throw new UserError(this, "amazon.delete_failed", resourceId, e.getMessage());
        }
        // Any exception above skips this, so through data is only passed on after the delete step
        // has finished.
        dummyPorts.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        parameterTypes.addAll(connectionTypes);
        // The chooser is backed by AmazonS3FileSystemView over this operator's connection and
        // accepts directories as well as files, so a folder can be picked for a recursive delete.
        ParameterTypeRemoteFile type = new ParameterTypeRemoteFile(PARAMETER_FILE,
                "The filename of the file to delete from Amazon S3.",
                new AmazonS3FileSystemView(this));
        type.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        type.setOptional(false);
        type.setExpert(false);
        type.registerDependencyCondition(new PortConnectedCondition(this, () -> fileInputPort, true, false));
        parameterTypes.add(type);
        ParameterType recursive = new ParameterTypeBoolean(PARAMETER_RECURSIVE,
                "If checked and a directory is chosen, the operator deletes all paths beneath the directory.", false, true);
        recursive.registerDependencyCondition(new PortConnectedCondition(this, () -> fileInputPort, false, false));
        parameterTypes.add(recursive);
        // The fail flag has no condition, so it applies to both target sources.
        parameterTypes.add(new ParameterTypeBoolean(PARAMETER_NO_FILE_ERROR,
                "Determines whether an exception should be generated if the file is not found.", false, false));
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
     * Gets the connection object from the ConnectionInfo object at parameter connection
     *
     * @return The connection object
     * @throws UserError
     *             If the ConnectionInfo object could not be read
     */
    private AmazonS3Connection getConnection () throws UserError {
        try {
            // The adapter is looked up through the connection parameter with the S3 type id; a
            // configuration read failure becomes a user error.
            return ConnectionAdapterHandler.getAdapter(this, "connection",
                    AmazonS3ConnectionConfigurator.TYPE_ID);
        } catch (ConfigurationException e) {
            throw new UserError(this, e, "amazon.configuration_read");
        }
    }

    private void createConnectionParametersAndRules () {
        ParameterTypeConfigurable type = new ParameterTypeConfigurable("connection",
                "The Amazon S3 connection.",
                AmazonS3ConnectionConfigurator.TYPE_ID);
        // ConnectionAdapterHandler turns the configurable connection parameter into the connection
        // parameter set kept in connectionTypes.
        connectionTypes = ConnectionAdapterHandler.getConnectionParameters(this, AmazonS3ConnectionConfigurator.TYPE_ID, type);
        for (ParameterType t : connectionTypes) {
            // Each connection parameter gets a condition that holds only while the file port is
            // disconnected, since a connected file object supplies its own connection.
            t.registerDependencyCondition(new ParameterCondition(this, true) {
                @Override
                public boolean isConditionFullfilled() {
                    return !fileInputPort.isConnected();
                }
            });
        }
    }

}
