/*
 * Walks an Amazon S3 folder and runs the inner subprocess once for each matching file. doWork
 * stores the folder parameter in filePath and then hands control to the inherited loop, which
 * calls iterate. iterate starts from filePath when no parent is given and lists that folder
 * through an AmazonS3Connection. It sorts the entries into folders and files, recurses into the
 * folders first when recursive is set, and then downloads each file that passes the filter and
 * passes it to doWorkForSingleIterationStep. getParameterTypes builds the connection and folder
 * parameters, then appends the inherited ones except two switches.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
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
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Process all files in an Amazon S3 folder.
 *
 */
public class AmazonS3LoopFiles extends AbstractFileIterator implements ConnectionSelectionProvider {

	/**
	 * Still the key used both for the adapter lookup in iterate and for the configurable parameter
	 * built in getParameterTypes.
	 */
	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "folder";
	/**
	 * Set by doWork on every run. iterate uses it as the start folder when its parent is null, and
	 * when building the listing error.
	 */
	private String filePath;


	/**
	 * Only stored and returned for the connection framework through ConnectionSelectionProvider;
	 * this class never reads it itself.
	 */
	private ConnectionInformationSelector selector;

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * exposed constructor for the process
	 */
	public AmazonS3LoopFiles(OperatorDescription description) {
		super(description);

		// Swaps the metadata rule of the first inner source port of subprocess 0 through
		// FileOutputRuleFactory, tagging it with the Amazon S3 source name.
		FileOutputRuleFactory.replaceGenerateNewMDRule(getTransformer(),
				getSubprocess(0).getInnerSources().getPortByIndex(0), "Amazon S3");
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		// Must come before super.doWork, because the inherited loop calls iterate, which falls
		// back to filePath when no parent is passed.
		filePath = getParameterAsString(PARAMETER_FILE);

		super.doWork();
	}

	@Override
	protected void iterate(final Object currentParent, final Pattern filter, final boolean iterateSubDirs, final boolean iterateFiles, final boolean recursive) throws
			OperatorException {
		// A null parent marks the top-level call. Recursive calls pass a folder path string, so
		// the cast to String holds in both cases.
		Object realParent = currentParent == null ? filePath : currentParent;
		String dir = (String) realParent;
		AmazonS3Connection connection;
		try {
			 // A new adapter and connection are set up on every call, including each recursive
			 // one.
			 connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "cloud-amazon-s3");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "amazon.configuration_read");
		}
		connection.createConnection();

		List<AmazonS3File> folders = new LinkedList<AmazonS3File>();
		List<AmazonS3File> files = new LinkedList<AmazonS3File>();

		try {
			// call the files with the parent path to get all files and folders
			for (AmazonS3File blob : connection.getFiles(dir)) {
				// Splitting the entries lets all sub-folders be walked before any file of this
				// folder is processed.
				if (blob.isDirectory()) {
					folders.add(blob);
				} else {
					files.add(blob);
				}
			}
		} catch (AmazonClientException e) {
			// A listing failure from the AWS client is turned into an operator exception by the
			// connection's download error supplier, built with the top-level folder path.
			throw connection.getDefaultDownloadErrorSupplier(filePath, this).get(e);
		}

		// Depth-first order: for folder a/ with sub-folder a/b/, the files of a/b/ are processed
		// before the files of a/.
		if (recursive) {
			for (AmazonS3File folder : folders) {
				iterate(folder.getPath(), filter, iterateSubDirs, iterateFiles, true);
			}
		}

		for (AmazonS3File file : files) {
			String fileName = file.getName();
			String fullPath = file.getPath();
			String parentPath = file.getParent();
			// Only files that pass the inherited filter check are downloaded; the rest are skipped
			// without being read.
			if (matchesFilter(filter, fileName, fullPath, parentPath)) {
				// Each matching file is read through the connection, using an error supplier for
				// its own full path, and handed to the inherited step together with its name, full
				// path and parent path.
				doWorkForSingleIterationStep(fileName, fullPath, parentPath, connection.readFile(file, connection.getDefaultDownloadErrorSupplier(fullPath, this)));
			}
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {

		// connection param
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"The Amazon S3 connection.", "cloud-amazon-s3");
		// Copied into a LinkedList so that the folder parameter and the filtered inherited
		// parameters can be appended.
		List<ParameterType> parameterTypes = new LinkedList<>(
				ConnectionAdapterHandler.getConnectionParameters(this, "cloud-amazon-s3", configurable));

		// The path of the Amazon S3 folder to iterate over
		ParameterTypeRemoteFile type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The name of the folder from Amazon S3 to iterate over.", new AmazonS3FileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		type.setPrimary(true);
		// Lets the remote chooser select directories as well as files.
		type.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		parameterTypes.add(type);

		// super types minus iterate_over_subdirs and iterate_over_files
		List<ParameterType> superTypes = super.getParameterTypes();
		// An explicit Iterator allows removal during the walk. After this loop neither
		// iterate_over_subdirs nor iterate_over_files is offered to the user.
		Iterator<ParameterType> superTypeIterator = superTypes.iterator();
		while (superTypeIterator.hasNext()) {
			ParameterType superType = superTypeIterator.next();
			if ("iterate_over_subdirs".equals(superType.getKey())) {
				superTypeIterator.remove();
			}
			if ("iterate_over_files".equals(superType.getKey())) {
				superTypeIterator.remove();
			}
		}
		// The connection and folder parameters come first, followed by the remaining inherited
		// ones.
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
		// Adds the new-connection-management marker to the inherited incompatible version changes.
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}
}
