/*
 * Connection to an Azure Data Lake Storage Gen1 account that lists folders and reads, writes and
 * deletes files through the SDK's store client. Clients live in a cache shared by all instances,
 * keyed by the full map of parameter values and guarded by STATIC_LOCK. Every operation goes
 * through getClient, which builds a new client whenever the parameter values change. Each instance
 * also remembers its last folder listing under LOCK until clearCache or cleanUp empties it. The
 * test action builds its own uncached client without retries and reads the root folder.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.microsoft.azure.datalake.store.ADLFileInputStream;
import com.microsoft.azure.datalake.store.ADLFileOutputStream;
import com.microsoft.azure.datalake.store.ADLStoreClient;
import com.microsoft.azure.datalake.store.ADLStoreOptions;
import com.microsoft.azure.datalake.store.DirectoryEntry;
import com.microsoft.azure.datalake.store.DirectoryEntryType;
import com.microsoft.azure.datalake.store.IfExists;
import com.microsoft.azure.datalake.store.oauth2.ClientCredsTokenProvider;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.extension.cloud.connectivity.operator.base.CloudConnection;
import com.solrevex.extension.cloud.connectivity.utils.FileOperationOptimizedBufferedFileObject;
import com.solrevex.extension.cloud.connectivity.utils.LazyLoadedBufferedFileObject;
import com.solrevex.extension.cloud.connectivity.utils.MemoryOperationOptimizedBufferedFileObject;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.LinkedMap;

/**
 * A connection to an Azure Data Lake Storage Gen1 account, signed in with the client credentials of an Active
 * Directory application.
 */
public class AzureDataLakeConnection extends ConnectionAdapter implements CloudConnection {

	public static final String CLOUD_PROVIDER_TYPE_AZURE_DATALAKE = "Azure Data Lake Storage Gen1";

	/**
	 * Maximum number of cached clients. As soon as this number is reached, old clients will be removed from the cache.
	 */
	private static final int MAX_CLIENT_CACHE_SIZE = 50;

	/**
	 * Lock for static fields
	 */
	private static final Object STATIC_LOCK = new Object();

	/**
	 * cached clients
	 */
	private static LinkedMap<Map<String, String>, ADLStoreClient> clients = new LinkedMap<>();

	/**
	 * Single-entry listing cache: the folder path as passed to getFiles and the list returned for
	 * it; both are read and written only under LOCK.
	 */
	private List<AzureDataLakeFile> listOfLastFiles;
	private String lastFolderName;

	private TestConfigurableAction testAction;

	/**
	 * Instance lock for the listing cache. getFiles holds it while calling getClient, which then
	 * takes STATIC_LOCK, so the two locks are always taken in that order there.
	 */
	private final Object LOCK = new Object();

	public AzureDataLakeConnection() {
		testAction = new TestConfigurableAction() {
			@Override
			public ActionResult doWork() {
				ActionResult.Result result;
				String message;
				try {
					// no retries for the test: a wrong setting is told at once
					ADLStoreClient testClient = createConnectionInstance(new ADLStoreOptions().setMaxRetries(0));
					// reading the root folder is used as test
					testClient.getDirectoryEntry(AzureDataLakeFile.getDelimiter());
					result = ActionResult.Result.SUCCESS;
					message = I18N.getGUIMessage("configurable.action.azure.datalake.test_connection.success.label");
				} catch (IOException | RuntimeException e) {
					result = ActionResult.Result.FAILURE;
					message = I18N.getGUIMessage("configurable.action.azure.datalake.test_connection.failure.label", e.getMessage());
				}
				return new SimpleActionResult(message, result);
			}
		};
	}

	@Override
	public void cleanUp() {
		clearCache();
	}

	public void clearCache() {
		synchronized (LOCK) {
			this.lastFolderName = null;
			this.listOfLastFiles = null;
		}
	}

	@Override
	@Deprecated
	public boolean isConnected() {
		// True only when the shared cache already holds a client for exactly the current parameter
		// values; the service is not contacted.
		return clients.get(getDecryptedParameters()) != null;
	}

	private ADLStoreClient createConnectionInstance(ADLStoreOptions options) throws IOException {
		String account = getParameter(AzureDataLakeConnectionConfigurator.PARAMETER_ACCOUNT_NAME);
		account = account == null ? "" : account.trim();
		if (account.startsWith("http://")) {
			account = account.substring("http://".length());
			options.setInsecureTransport();
		} else if (account.startsWith("https://")) {
			account = account.substring("https://".length());
		}
		ClientCredsTokenProvider tokenProvider = new ClientCredsTokenProvider(
				getParameter(AzureDataLakeConnectionConfigurator.PARAMETER_TOKEN_ENDPOINT),
				getParameter(AzureDataLakeConnectionConfigurator.PARAMETER_CLIENT_ID),
				getParameter(AzureDataLakeConnectionConfigurator.PARAMETER_CLIENT_KEY));
		// The options are set after creation, so the caller's settings, such as zero retries or
		// insecure transport, apply to this client.
		ADLStoreClient client = ADLStoreClient.createClient(account, tokenProvider);
		client.setOptions(options);
		return client;
	}

	/**
	 * Lists a folder; the last listing is cached until {@link #clearCache()}.
	 *
	 * @param path
	 * 		the folder, "/" for the root
	 * @return its folders and files
	 * @throws IOException
	 * 		if the folder cannot be listed
	 */
	public List<AzureDataLakeFile> getFiles(String path) throws IOException {
		// A blank path is rejected before the lock is taken.
		if (path == null || "".equals(path.trim())) {
			throw new IllegalArgumentException("path must not be null or empty!");
		}
		synchronized (LOCK) {
			// The cache compares the path exactly as given, so "/a" and "/a/" are cached
			// separately, and a repeated call returns the same list object.
			if (path.equals(lastFolderName) && listOfLastFiles != null) {
				return listOfLastFiles;
			}
			List<AzureDataLakeFile> files = new LinkedList<>();
			// The path goes through getFolderName, dropping one trailing delimiter, before it is
			// listed.
			for (DirectoryEntry entry : getClient().enumerateDirectory(getFolderName(path))) {
				boolean directory = entry.type == DirectoryEntryType.DIRECTORY;
				AzureDataLakeFile file = new AzureDataLakeFile(entry.fullName, directory);
				file.setLastModified(entry.lastModifiedTime.getTime());
				if (!directory) {
					// Only files get a size; folders keep the size AzureDataLakeFile starts with.
					file.setSizeInBytes(entry.length);
				}
				files.add(file);
			}
			// The cache is updated only after the whole listing succeeded, so a failed call leaves
			// the previous listing in place.
			lastFolderName = path;
			listOfLastFiles = files;
			return files;
		}
	}

	/**
	 * @return the folder path without a trailing delimiter, "/" for the root
	 */
	public String getFolderName(String name) {
		// Example: "/data/" becomes "/data", while "/" stays the root because of the length check;
		// only one trailing delimiter is removed.
		if (name.length() > 1 && name.endsWith(AzureDataLakeFile.getDelimiter())) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	/**
	 * @return whether the folder that would hold the file exists
	 */
	public boolean checkIfParentExists(String path) {
		if (path == null || "".equals(path.trim())) {
			return false;
		}
		// The parent is everything before the last delimiter: "/a/b.csv" gives "/a", "/b.csv"
		// gives the root, and "b.csv" has no delimiter and returns false.
		int index = path.lastIndexOf(AzureDataLakeFile.getDelimiterChar());
		if (index < 0) {
			return false;
		}
		try {
			String parent = index == 0 ? AzureDataLakeFile.getDelimiter() : path.substring(0, index);
			// True only if the parent exists and is a folder; a parent that is a file gives false.
			return getClient().getDirectoryEntry(parent).type == DirectoryEntryType.DIRECTORY;
		} catch (IOException | RuntimeException e) {
			// the parent could not be resolved
			return false;
		}
	}

	public BufferedFileObject readFile(AzureDataLakeFile file, LazyLoadedBufferedFileObject.DownloadErrorSupplier downloadErrorSupplier) {
		// Nothing is downloaded here. The lambda runs later with the strategy the lazy object
		// chooses, and it opens a fresh read stream each time it is invoked.
		return new LazyLoadedBufferedFileObject(resourceLoadingStrategy -> {
			try (ADLFileInputStream in = getClient().getReadStream(file.getPath())) {
				// Memory-optimized loading reads the whole file into a byte array; otherwise the
				// file is copied into a temporary file, replacing one that already exists.
				if (resourceLoadingStrategy == LazyLoadedBufferedFileObject.ResourceLoadingStrategy.MEMORY_OPTIMIZED) {
					LogService.getRoot().fine("Azure Data Lake Storage readFile operation: loading to memory...");
					return new MemoryOperationOptimizedBufferedFileObject(in.readAllBytes());
				}
				LogService.getRoot().fine("Azure Data Lake Storage readFile operation: loading to file...");
				File f = FileOperationOptimizedBufferedFileObject.getTempFile();
				Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return new FileOperationOptimizedBufferedFileObject(f, downloadErrorSupplier);
			} catch (IOException | RuntimeException e) {
				// Errors from the client, the read or the copy are turned into the supplier's
				// exception, so the caller sees a download error.
				throw downloadErrorSupplier.get(e);
			}
		}, downloadErrorSupplier, file.getPath(), this);
	}

	/**
	 * Writes the file, replacing an existing one; missing folders are created.
	 */
	public void writeResource(String file, byte[] data) throws IOException {
		// IfExists.OVERWRITE replaces an existing file, and the stream is closed even if the write
		// fails.
		try (ADLFileOutputStream out = getClient().createFile(file, IfExists.OVERWRITE)) {
			out.write(data);
		}
	}

	/**
	 * Deletes a file or an empty folder. The SDK's {@link com.microsoft.azure.datalake.store.ADLException} is passed on
	 * as it is, with the service's response code and message.
	 */
	@Override
	public boolean deleteResource(String file) throws IOException {
		return getClient().delete(file);
	}

	@Override
	public boolean deleteResourceRecursive(String directory) throws IOException {
		// Deletes the folder together with everything under it.
		return getClient().deleteRecursive(directory);
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	@Override
	public Collection<ConfigurableAction> getActions() {
		return null;
	}

	@Override
	public String getTypeId() {
		return AzureDataLakeConnectionConfigurator.TYPE_ID;
	}

	/**
	 * Builds a fresh map from each parameter key to getParameter's value. Because HashMaps compare
	 * by content, connections with equal values map to the same cached client.
	 */
	private Map<String, String> getDecryptedParameters() {
		Map<String, String> result = new HashMap<>();
		getParameters().keySet().forEach(k -> result.put(k, getParameter(k)));
		return result;
	}

	ADLStoreClient getClient() {
		synchronized (STATIC_LOCK) {
			// The key map is rebuilt on each lookup, so a parameter change between calls selects
			// or creates another client.
			if (!clients.containsKey(getDecryptedParameters())) {
				LogService.getRoot().config("Connection parameters changed. Updating connection before operation.");
				try {
					clients.put(getDecryptedParameters(), createConnectionInstance(new ADLStoreOptions()));
				} catch (IOException e) {
					// getClient declares no checked exception, so creation failures surface as
					// UncheckedIOException; callers that catch RuntimeException handle them.
					throw new UncheckedIOException(e);
				}
				// LinkedMap keeps insertion order, so index 0 is the oldest client. With the limit
				// of 50, adding a 51st client drops the first one added.
				while (clients.size() > MAX_CLIENT_CACHE_SIZE) {
					clients.remove(0);
				}
			}
			return clients.get(getDecryptedParameters());
		}
	}
}
