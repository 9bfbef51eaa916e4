/*
 * Iterates over the entries of one Azure Data Lake Storage folder and hands each file that passes
 * the filter to the inner subprocess. doWork stores the folder parameter in a field and then runs
 * the inherited loop. iterate treats a null parent as that stored folder, lists the folder through
 * the connection adapter, and splits the entries into subfolder names and files. When recursion is
 * on, it walks the subfolders before it filters and reads the files of the current folder. The
 * connection selector is only stored and returned for the connection framework.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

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

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Operator which loops over files from Azure Data Lake Storage.
 */
public class AzureDataLakeLoopFiles extends AbstractFileIterator implements ConnectionSelectionProvider {

	/**
	 * Key of the connection parameter, still used both to look up the adapter and to build the
	 * connection parameters.
	 */
	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";
	/**
	 * The parameter key for the folder on Azure Data Lake Storage to iterate over.
	 */
	public static final String PARAMETER_FILE = "folder";

	/**
	 * Set at the start of every run by doWork and read by iterate whenever it is given no parent,
	 * so it must be set before the inherited loop starts.
	 */
	private String filePath;

	private ConnectionInformationSelector selector;

	static {
		// Calls the plugin's installation check once, when the class is loaded, before any
		// instance is built.
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Creates a new instance of this operator.
	 *
	 * @param description
	 * 		the operator description
	 */
	public AzureDataLakeLoopFiles(OperatorDescription description) {
		super(description);

		// The first inner source of the first subprocess receives each file, and the factory
		// replaces that port's metadata rule with one naming Azure Data Lake Storage Gen1 as the
		// source.
		OutputPort fileOutputPort = getSubprocess(0).getInnerSources().getPortByIndex(0);
		FileOutputRuleFactory.replaceGenerateNewMDRule(getTransformer(), fileOutputPort, "Azure Data Lake Storage Gen1");
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		// Stored before super.doWork so that a call to iterate with a null parent lists the folder
		// set for this run.
		filePath = getParameterAsString(PARAMETER_FILE);
		super.doWork();
	}

	@Override
	protected void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles,
						   final boolean recursive) throws OperatorException {
		// A null parent stands for the top level, so the configured folder is listed.
		if (currentParent == null) {
			currentParent = filePath;
		}
		final AzureDataLakeConnection connection;
		try {
			// The adapter is fetched again on every call, including each recursive one, and a
			// configuration failure becomes a user error.
			connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "cloud-azure-datalakestorage");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.datalake.configuration_read");
		}

		// All entries are sorted into these two lists first, so a listing failure stops the run
		// before any file of this folder is handed on.
		List<String> folderNames = new LinkedList<>();
		List<AzureDataLakeFile> files = new LinkedList<>();

		try {
			for (AzureDataLakeFile entry : connection.getFiles((String) currentParent)) {
				if (entry.isDirectory()) {
					// A subfolder is kept by the name the connection derives from its path, and
					// that name is the parent the recursive call lists.
					folderNames.add(connection.getFolderName(entry.getPath()));
				} else {
					files.add(entry);
				}
			}
		} catch (IOException e) {
			throw new UserError(this, e, "azure.datalake.download_failed", e.getMessage());
		}

		// Depth-first order: if the root holds file a and folder b, and b holds file c, then c is
		// handed on before a.
		if (recursive) {
			for (String folderName : folderNames) {
				this.iterate(folderName, filter, iterateSubDirs, iterateFiles, true);
			}
		}

		for (AzureDataLakeFile file : files) {
			// Only files passing the inherited filter check on name, path and parent are read, and
			// readFile receives a function that turns a failure into a download UserError with the
			// exception message.
			if (matchesFilter(filter, file.getName(), file.getPath(), file.getParent())) {
				doWorkForSingleIterationStep(file.getName(), file.getPath(), file.getParent(),
						connection.readFile(file, e -> new UserError(this, e, "azure.datalake.download_failed", e.getMessage())));
			}
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Parameters are assembled in this order: connection parameters, then the required folder,
		// then the inherited iterator parameters minus the two iteration switches.
		List<ParameterType> parameterTypes = new LinkedList<>();

		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(
				PARAMETER_CONNECTION, "The Azure Data Lake Storage Gen1 connection.", "cloud-azure-datalakestorage");
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-datalakestorage", configurable));

		ParameterTypeRemoteFile type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The name of the folder from Azure Data Lake Storage to iterate over. Note that you need Read and Execute permissions on the root directory to "
						+ "be able to list its content.", new AzureDataLakeFileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		// The remote chooser lets the user pick either files or directories.
		type.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		parameterTypes.add(type);

		List<ParameterType> superTypes = super.getParameterTypes();
		// An explicit iterator is used so that entries can be removed from the list while walking
		// it.
		for (Iterator<ParameterType> superTypeIterator = superTypes.iterator(); superTypeIterator.hasNext(); ) {
			ParameterType superType = superTypeIterator.next();
			// the subdirectory and file iteration options are not offered by this operator
			if ("iterate_over_subdirs".equals(superType.getKey())) {
				superTypeIterator.remove();
			}
			if ("iterate_over_files".equals(superType.getKey())) {
				superTypeIterator.remove();
			}
		}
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
		// Adds the switch to the new connection management to the incompatible versions the
		// superclass reports.
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}

}
