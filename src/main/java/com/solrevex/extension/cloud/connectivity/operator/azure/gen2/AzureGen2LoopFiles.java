/*
 * Runs the inherited file-iteration subprocess over the files of a Gen2 folder. doWork stores the
 * folder parameter in filePath before delegating to the superclass, and iterate uses that path
 * whenever it is given a null parent. Each iterate call lists one folder through a fresh
 * connection, recurses depth-first into subfolders when recursive is set, then downloads each file
 * matching the filter and passes it to doWorkForSingleIterationStep. The constructor swaps the
 * inner output port's metadata rule for one that tags outputs with the Gen2 provider and adds the
 * connection setup rule.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.gen2;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.operator.base.FileOutputRuleFactory;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.AbstractFileIterator;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

/**
 * Iterates over files in an Azure Data Lake Storage Gen2 resource.
 */
public class AzureGen2LoopFiles extends AbstractFileIterator implements ConnectionSelectionProvider {

	static {
		// verify the extension installation when the operator class is loaded
		PluginInitCloudConnectivity.verifyInstallation();
	}
	/**
	 * The key is "folder", yet the chooser allows both files and directories.
	 */
	public static final String PARAMETER_FILE = "folder";
	/**
	 * Set on every run; iterate falls back to it only for the top-level call.
	 */
	private String filePath;

	private ConnectionInformationSelector selector;

	public AzureGen2LoopFiles(final OperatorDescription description) {
		super(description);
		// The first inner source of the first subprocess receives each downloaded file.
		OutputPort fileOutputPort = getSubprocess(0).getInnerSources().getPortByIndex(0);
		FileOutputRuleFactory.replaceGenerateNewMDRule(getTransformer(), fileOutputPort, "Azure Data Lake Storage Gen2");
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		filePath = getParameterAsString(PARAMETER_FILE);
		super.doWork();
	}

	@Override
	protected void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles, boolean recursive) throws OperatorException {
		// Init resources
		if (currentParent == null) {
			// A null parent marks the top-level call, which starts from the configured folder;
			// recursive calls pass folder paths instead.
			currentParent = filePath;
		}
		AzureGen2Connection connection;
		try {
			// The adapter is fetched again on every call, including each recursive one.
			connection = (AzureGen2Connection) ConnectionAdapterHandler.getAdapter(this, "connection", "cloud-azure-gen2");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.gen2.configuration_read");
		}
		// Configuration is initialised before the listing call below.
		connection.initConfiguration();
		List<String> folderNames = new LinkedList<>();
		List<AzureGen2File> files = new LinkedList<>();
		// collect all files and foldernames
		try {
			// Directories are kept only by path, for recursion; files are kept whole, for
			// filtering and download.
			for (AzureGen2File entry : connection.getFiles((String) currentParent)) {
				if (entry.isDirectory()) {
					folderNames.add(entry.getPath());
				} else {
					files.add(entry);
				}
			}
		} catch (RuntimeException e) {
			// Runtime failures from listing become a UserError using the download failure message.
			throw new UserError(this, e, "azure.gen2.download_failed", e.getMessage());
		}

		// recursive call of iterate for subfolders (actually a deep-first traversal)
		if (recursive) {
			// Subfolders are handled before this folder's own files: for "/a" holding "/a/b" and
			// "/a/x.csv", every file of "/a/b" runs first. Deeper calls always pass true so
			// recursion continues.
			for (String folderName : folderNames) {
				// recursive call
				iterate(folderName, filter, iterateSubDirs, iterateFiles, true);
			}
		}

		// perform the subprocess for all files in this subfolder
		for (AzureGen2File file : files) {
			// check path and name against given filter
			if (!matchesFilter(filter, file.getName(), file.getAbsolutePath(), file.getParent())) {
				continue;
			}

			// The lambda turns a download failure into a UserError, so a single failing file stops
			// the whole iteration.
			BufferedFileObject result = connection.readFile(file.getAbsolutePath(), e-> new UserError(this, e, "azure.gen2.download_failed", e.getMessage()));
			// iteration step on the downloaded file
			doWorkForSingleIterationStep(file.getName(), file.getAbsolutePath(), file.getParent(), result);
		}

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Parameter order is connection parameters, then the folder, then the remaining inherited
		// ones.
		List<ParameterType> parameterTypes = new LinkedList<>();

		// connection type into paramter
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable("connection",
				"The Azure Data Lake Storage Gen2 connection.", "cloud-azure-gen2");
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-gen2", configurable));


		ParameterTypeRemoteFile type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The name of the folder from "
				+ "Azure Data Lake Storage to iterate over. Note that you need Read and Execute permissions on the root directory to be able to list its content.", new AzureGen2FileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		type.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		parameterTypes.add(type);

		List<ParameterType> superTypes = super.getParameterTypes();
		Iterator<ParameterType> superTypeIterator = superTypes.iterator();

		// drop the inherited subdirectory and file iteration parameters
		while (superTypeIterator.hasNext()) {
			ParameterType superType = superTypeIterator.next();
			// The two keys differ, so at most one remove runs per element and the iterator stays
			// valid.
			if ("iterate_over_subdirs".equals(superType.getKey())) {
				superTypeIterator.remove();
			}
			if ("iterate_over_files".equals(superType.getKey())) {
				superTypeIterator.remove();
			}
		}

		// The remaining inherited parameters are appended after the folder parameter.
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
}
