/*
 * Walks a folder in Google Cloud Storage and passes each file whose name and path pass the loop
 * filter to the inherited per-iteration step, as a downloaded file object. doWork first checks
 * that the selected connection offers the storage service, then stores the folder parameter in
 * filePath before handing over to the base iterator. iterate starts from filePath when it is given
 * no parent, lists one folder through a new client, descends into sub-folders when recursion is
 * on, and then reads and processes the matching files. getParameterTypes combines the connection
 * and folder parameters with the base parameters, minus the sub-directory and file switches.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionTypeInformationSelector;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.AbstractFileIterator;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Iterates over remote files hosted by Google Cloud Storage.
 *
 */
public class GoogleStorageLoopFiles extends AbstractFileIterator implements ConnectionSelectionProvider {

	/**
	 * @deprecated only for backwards compatibility
	 */
	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";

	/**
	 * Parameter key for the start folder; the remote chooser built in getParameterTypes lets the
	 * user pick files as well as directories.
	 */
	public static final String PARAMETER_FILE = "folder";

	/**
	 * Start folder for iterate; doWork assigns it before calling super.doWork, so it is set for
	 * the whole run.
	 */
	private String filePath;

	/**
	 * Built with the same accepted services as GoogleStorageOperator, because this class extends
	 * AbstractFileIterator and must create its own selector.
	 */
	private GoogleServiceConnectionTypeInformationSelector selector = new GoogleServiceConnectionTypeInformationSelector(this, GoogleStorageOperator.ACCEPTED_SERVICES);


	static {
		// plugin init sanity check
		PluginInitCloudConnectivity.verifyInstallation();
	}


	/**
	 * Constructor Operator Loop Files for Google Storage
	 */
	public GoogleStorageLoopFiles(OperatorDescription description) {
		super(description);
        // The selector field initializer runs only after super(description) returns, so the port
        // transformation can be set up in the constructor body but not earlier.
        selector.makeDefaultPortTransformation();

        // create missing connection io object rules based on process setup
        getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	/**
	 * Overrides the AbstractFileIterator.doWork() method.
	 * Checks the connection's service type before iterating.
	 */
	@Override
	public void doWork() throws OperatorException {
	    // A non-null error means the chosen connection does not offer Google Storage; it is
	    // reported as a UserError before any parameter is read.
	    ProcessSetupError error = selector.checkConnectionTypeMatch(this);
	    if (error != null) {
	        throw new UserError(this,"google.selector.service_type_error", error.getMessage());
        }
		this.filePath = getParameterAsString(PARAMETER_FILE);
		super.doWork();
	}


	/**
	 * Implements matching AbstractFileIterator loop step (parent) arguments with remote files
	 * using the GoogleStorageFile adapter.
	 */
	@Override
	protected void iterate(Object parent, Pattern filePattern, boolean iterateOverSubDirs, boolean iterateOverFiles, boolean recursive) throws OperatorException {

		// without a parent, start at the folder given by the parameter
		if (parent == null) {
			parent = filePath;
		}

		LogService.getRoot().finer("Looping through files in: " + parent.toString());

		GoogleServiceConnection connection;

		try {
			// Resolves the connection under the deprecated "connection" key for the
			// "google-cloud-storage" type; a configuration read failure becomes a UserError.
			connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "google-cloud-storage");

		} catch (ConfigurationException e) {
			throw new UserError(this, e, "google.configuration_read");
		}

        // A new client is created and connected on every call, including every recursive call for
        // a sub-folder.
        GoogleStorageClient client = GoogleStorageService.INSTANCE.createClient(connection, GoogleStorageClient.class);
		client.createConnection();

		List<String> folderNames = new LinkedList<>();
		List<GoogleStorageFile> files = new LinkedList<>();

		// iterate over all entries (sub-folders and files) in the parent path and sort them into containers
		try {
			// The cast requires parent to be a String; this holds for the filePath start and for
			// the entry paths passed in recursive calls.
			for (GoogleStorageFile entry : client.getFiles((String) parent)) {

				if (entry.isDirectory()) {
					folderNames.add(entry.getPath());
				} else {
					files.add(entry);
				}
			}

		} catch (RuntimeException e) {
			// Listing failures arrive as unchecked exceptions and are wrapped so that the process
			// reports a user-facing storage error.
			throw new UserError(this, e, "google.storage_exception", e.getMessage());
		}

		// recursively iterate over all sub-folders
		if (recursive) {
			// Sub-folders are handled depth-first before the current folder's own files: with
			// folder a holding file a/x and sub-folder a/b, every match in a/b is processed before
			// a/x.
			for (String folderName : folderNames) {
				this.iterate(folderName, filePattern, iterateOverSubDirs, iterateOverFiles, true);
			}
		}

		// apply operator settings and do work for each file
		for (GoogleStorageFile file : files) {
			// check filter
			if (matchesFilter(filePattern, file.getName(), file.getAbsolutePath(), file.getParent())) {
				// convert to file object
				BufferedFileObject result = client.readFile(file, client.getDefaultDownloadErrorSupplier(file.getPath(), this));
				// process chosen files
				doWorkForSingleIterationStep(file.getName(), file.getAbsolutePath(), file.getParent(), result);
			}
		}
	}

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        // Returns the selector that was built at construction time; it cannot be replaced, see
        // setConnectionSelector.
        return selector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector connectionSelector) {
        throw new UnsupportedOperationException("Setting new selector for operator of type '"
                + getClass().getCanonicalName() + "' is not supported.");
    }


    @Override
	public List<ParameterType> getParameterTypes() {

		ParameterTypeConfigurable configurable =
				new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Google Storage connection.", "google-cloud-storage");
        // Copied into an ArrayList so that the folder parameter and the base parameters can be
        // appended afterwards.
        List<ParameterType> parameterTypes = new ArrayList<>(selector.getConnectionParameterTypes(this, "google-cloud-storage", configurable));

		ParameterType type = new ParameterTypeRemoteFile(
				PARAMETER_FILE, "The name of the folder from Google Storage to iterate over.",
				new GoogleStorageFileSystemView(this));
		// The folder is required and visible in the normal (non-expert) parameter view.
		type.setOptional(false);
		type.setExpert(false);
		((ParameterTypeRemoteFile) type).setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		parameterTypes.add(type);

		List<ParameterType> superTypes = super.getParameterTypes();

		// sub-directory and file selection parameters are not offered for remote iteration
		Iterator<ParameterType> superTypeIterator = superTypes.iterator();
		// Removal goes through the iterator so that entries can be dropped while looping without a
		// ConcurrentModificationException.
		while (superTypeIterator.hasNext()) {
			ParameterType superType = superTypeIterator.next();
			if ("iterate_over_subdirs".equals(superType.getKey())) {
				superTypeIterator.remove();
			}
			if ("iterate_over_files".equals(superType.getKey())) {
				superTypeIterator.remove();
			}
		}

		// Final order: connection parameters, then the folder, then the remaining base parameters.
		parameterTypes.addAll(superTypes);

		return parameterTypes;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Adds the connection-management change to the inherited list, so processes saved before
		// it keep the old behaviour.
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}
}
