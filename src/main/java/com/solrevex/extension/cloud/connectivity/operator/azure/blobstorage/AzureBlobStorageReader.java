/*
 * Downloads the single blob named by the file parameter and delivers it on the file output port.
 * At run time it resolves the cloud-azure-blobstorage connection adapter from the connection
 * parameter, wraps the path in an AzureBlobFile and reads it with the connection's default
 * download error handling. The constructor registers a metadata rule for the output port that
 * carries the Azure Blob Storage provider label, plus the connection setup rule. The selector
 * field is only stored and returned through the ConnectionSelectionProvider methods.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.operator.base.FileOutputRuleFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Reads a file from Azure Blob Storage.
 */
public class AzureBlobStorageReader extends Operator implements ConnectionSelectionProvider {
    static {
        // Runs once at class loading, so the installation check precedes the first instance.
        PluginInitCloudConnectivity.verifyInstallation();
    }

    /** Deprecated parameter key for the old parameters */
    @Deprecated
    public static final String PARAMETER_CONNECTION = "connection";
    /** Parameter key for the input file parameter */
    public static final String PARAMETER_FILE = "file";

    /** file port */
    private OutputPort fileOutputPort = getOutputPorts().createPort("file");

    /** connection selector */
    private ConnectionInformationSelector selector;


    /**
     * Standard constructor
     *
     * @param description operator description
     */
    public AzureBlobStorageReader(OperatorDescription description) {
        super(description);

        // plug in rule for the file output port
        getTransformer().addRule(FileOutputRuleFactory.create(fileOutputPort, "Azure Blob Storage"));

        // add the connection rule
        getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
    }

    @Override
    public void doWork() throws OperatorException {
        // get the connection
        AzureBlobConnection connection = null;
        // The path is read before the connection lookup, and a missing required value fails here
        // before any connection work.
        String filePath = getParameterAsString(PARAMETER_FILE);
        try {
            connection = (AzureBlobConnection)ConnectionAdapterHandler.getAdapter(this, "connection",
                    "cloud-azure-blobstorage");
        } catch (ConfigurationException e) {
            // A configuration problem with the selected connection becomes a configuration_read
            // user error, so no download is attempted.
            throw new UserError(this, e, "azure.blobstorage.configuration_read");
        }
        // The path is not checked for existence here; any download failure is handled through the
        // connection's default error supplier.
        fileOutputPort.deliver(connection.readFile(new AzureBlobFile(filePath), connection.getDefaultDownloadErrorSupplier(this)));
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Connection parameters and the file parameter are appended after whatever the base class
        // returns.
        List<ParameterType> parameterTypes = super.getParameterTypes();

        // connection parameter type
        ParameterTypeConfigurable configurable = new ParameterTypeConfigurable("connection", "The Azure Blob Storage connection.",
                "cloud-azure-blobstorage");
        parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-blobstorage", configurable));

        // file parameter
        ParameterType type =
                new ParameterTypeRemoteFile(PARAMETER_FILE,
                        "The filename of the file to download from Azure Blob Storage.",
                        new AzureBlobFileSystemView(this));
        // Required, so the operator cannot run with no file chosen.
        type.setOptional(false);
        type.setExpert(false);
        parameterTypes.add(type);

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

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Same incompatible-version marker as the loop operator, added to the base class list.
        return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
    }
}
