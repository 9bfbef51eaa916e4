/*
 * Lists one folder of an Azure Blob Storage container through the connection chosen in the
 * parameters and hands each matching file to the inner subprocess of the file-iterating base
 * class. doWork stores the folder parameter in filePath and then calls the base doWork, which
 * drives iterate. The first iterate call gets a null parent and starts from filePath, and
 * recursive calls pass sub-folder paths. Each call looks up the connection adapter, lists one
 * level, descends into sub-folders first and then runs one iteration step per file that passes the
 * filter.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.microsoft.azure.storage.StorageException;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.operator.base.FileOutputRuleFactory;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.AbstractFileIterator;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Iterates through files in an Azure Blob Storage container.
 */
public class AzureBlobStorageLoopFiles extends AbstractFileIterator implements ConnectionSelectionProvider {
    static {
        // Runs once when the class is loaded, so the installation check happens before the first
        // instance is constructed.
        PluginInitCloudConnectivity.verifyInstallation();
    }

    /** Deprecated parameter key for the old parameters */
    @Deprecated
    public static final String PARAMETER_CONNECTION = "connection";
    /** Parameter key for the input folder parameter */
    public static final String PARAMETER_FILE = "folder";

    /** path */
    private String filePath;
    /** connection selector */
    private ConnectionInformationSelector selector;

    /**
     * Standard constructor
     *
     * @param description operator description
     */
    public AzureBlobStorageLoopFiles(OperatorDescription description) {
        super(description);

        // plug in rule for the file output port
        OutputPort fileOutputPort = getSubprocess(0).getInnerSources().getPortByIndex(0);
        // The first inner source of subprocess 0 is the port that feeds each file into the
        // subprocess, and its metadata rule in the transformer is replaced by one built for the
        // Azure Blob Storage provider label.
        FileOutputRuleFactory.replaceGenerateNewMDRule(getTransformer(), fileOutputPort, "Azure Blob Storage");

        // add the connection rule
        getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
    }

    @Override
    public void doWork() throws OperatorException {
        // Must be set before the base doWork runs, because iterate reads filePath on its first,
        // null-parent call; reading it afterwards would start from the previous run's value or
        // null.
        filePath = getParameterAsString(PARAMETER_FILE);

        super.doWork();
    }

    @Override
    protected void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles, boolean recursive) throws OperatorException {
        // A null parent marks the top-level call; recursive calls always pass a folder path
        // instead.
        if (currentParent == null) {
            // first round
            // set the file path as current parent
            currentParent = filePath;
        }

        // The parent is always a String here: either filePath or the getPath() of a folder found
        // one level up.
        String dir = (String) currentParent;

        // get the connection
        AzureBlobConnection connection = null;
        try {
            connection = (AzureBlobConnection)ConnectionAdapterHandler.getAdapter(this, "connection",
                    "cloud-azure-blobstorage");
        } catch (ConfigurationException e) {
            throw new UserError(this, e, "azure.blobstorage.configuration_read");
        }

        // With delimiter "/", "data" becomes "data/" and "data/" stays as is, while an empty path
        // stays empty so the container root is listed.
        String delimiter =  connection.getDelimiter();
        if (!dir.endsWith(delimiter) && !dir.isEmpty())  {
            dir += delimiter;
        }

        // Splitting the listing lets all sub-folders be handled before any file of this level.
        List<AzureBlobFile> folders = new LinkedList<>();
        List<AzureBlobFile> files = new LinkedList<>();

        try {
            // get contents
            for (AzureBlobFile blob : connection.getFiles(dir)) {
                if (blob.isDirectory()) {
                    folders.add(blob);
                } else {
                    files.add(blob);
                }
            }
        } catch (URISyntaxException | InvalidKeyException | RuntimeException e) {
            // RuntimeException is caught as well, so unchecked failures while listing also surface
            // as a connection_failed user error; storage failures map to download_failed instead.
            throw new UserError(this, e, "azure.blobstorage.connection_failed", e.getMessage());
        } catch (StorageException e) {
            throw new UserError(this, e, "azure.blobstorage.download_failed", e.getMessage());
        }

        // take care of sub dirs first
        if (recursive) {
            // Depth first: each sub-folder is fully processed before the files of the current
            // folder, and folders themselves never reach the subprocess. The literal true is
            // passed because this loop only runs when recursive is set.
            for (AzureBlobFile folder : folders) {
                iterate(folder.getPath(), filter, iterateSubDirs, iterateFiles, true);
            }
        }

        for (AzureBlobFile file : files) {
            String fileName = file.getName();
            String fullPath = file.getPath();
            String parentPath = file.getParent();

            // The filter is checked against the name, the full path and the parent path; only
            // files that pass are downloaded.
            if (matchesFilter(filter, fileName, fullPath, parentPath)) {
                // The blob is read through the connection with its default download error
                // handling, and the result is the data object given to this iteration step.
                doWorkForSingleIterationStep(file.getName(), file.getPath(), file.getParent(),
                        connection.readFile(file, connection.getDefaultDownloadErrorSupplier(this)));
            }
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Order of the list: connection parameters, then the folder parameter, then the remaining
        // base parameters.
        List<ParameterType> parameterTypes = new LinkedList<>();

        // connection parameter type
        ParameterTypeConfigurable configurable = new ParameterTypeConfigurable("connection", "The Azure Blob Storage connection.",
                "cloud-azure-blobstorage");
       parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-blobstorage", configurable));

        // file parameter type
        ParameterTypeRemoteFile type =
                new ParameterTypeRemoteFile(PARAMETER_FILE,
                        "The name of the folder from Azure Blob Storage to iterate over.",
                        new AzureBlobFileSystemView(this));
        type.setOptional(false);
        type.setExpert(false);
        type.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        parameterTypes.add(type);

        // parameter types of the super class
        // remove the parameters that don't make any sense and add the rest at the end
        List<ParameterType> superTypes = super.getParameterTypes();
        for (Iterator<ParameterType> superTypeIterator = superTypes.iterator(); superTypeIterator.hasNext();) {
            ParameterType superType = superTypeIterator.next();
            // iterate never reads the iterateSubDirs or iterateFiles flags, so these two base
            // toggles are removed; removing through the iterator avoids a
            // ConcurrentModificationException.
            if ("iterate_over_subdirs".equals(superType.getKey())) {
                superTypeIterator.remove();
            }
            if ("iterate_over_files".equals(superType.getKey())) {
                superTypeIterator.remove();
            }
        }
        // The base parameters that remain are appended last.
        parameterTypes.addAll(superTypes);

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
        // Marks the switch to the newer connection management as an incompatible change on top of
        // those reported by the base class.
        return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
    }
}
