package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleProjectCredentialProvider;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceClient;
import com.solrevex.extension.cloud.connectivity.utils.FileOperationOptimizedBufferedFileObject;
import com.solrevex.extension.cloud.connectivity.utils.LazyLoadedBufferedFileObject;
import com.solrevex.extension.cloud.connectivity.utils.MemoryOperationOptimizedBufferedFileObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Storage client for performing operations on Google Storage. It creates connections and caches buckets and files.
 *
 *
 */
public class GoogleStorageClient implements GoogleServiceClient {

	private Storage client;
	private List<GoogleStorageFile> listOfBuckets;
	private List<GoogleStorageFile> listOfLastFiles;
	private String lastFolderName;

	private TestConfigurableAction testAction;

	private static class GoogleStorageDownloadErrorSupplier implements LazyLoadedBufferedFileObject.DownloadErrorSupplier {

		private String filePath;
		private Operator operator;

		public GoogleStorageDownloadErrorSupplier(String filePath, Operator operator) {
			this.filePath = filePath;
			this.operator = operator;
		}

		@Override
		public UserError get(Throwable throwable) {
			if (throwable instanceof StorageException) {
				return new UserError(operator, throwable, "google.storage_exception", throwable.getMessage());
			}
			return new UserError(operator, "google.cannot_read", filePath);
		}
	}

	/**
	 * Generic exception for reading errors
	 *
	 */
	public static class CannotReadError extends Exception {

		private static final long serialVersionUID = 343269039988533895L;

		public CannotReadError(String message) {
			super(message);
		}
	}

	private final Object LOCK = new Object();

	private GoogleProjectCredentialProvider credentialProvider;



	public GoogleStorageClient(GoogleProjectCredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
		this.testAction = new TestConfigurableAction() {
			@Override
			public ActionResult doWork() {
				synchronized (LOCK) {
					ActionResult.Result result;
					String message;
					try {
						Storage testClient = createConnectionInstance(credentialProvider.getProjectId(), credentialProvider.acquireCredentials());
						testClient.list().iterateAll();
						result = ActionResult.Result.SUCCESS;
						message = I18N.getGUIMessage("configurable.action.google.test_connection.success.label");
					} catch (StorageException | UserError e) {
						result = ActionResult.Result.FAILURE;
						message = I18N.getGUIMessage("configurable.action.google.test_connection.failure.label", e.getMessage());
					}
					return new SimpleActionResult(message, result);
				}
			}
		};
		clearCache();
	}

	/**
	 * Clear the cache for buckets and folders listed
	 */
	public void clearCache() {
		// clear cache
		if (isConnected()) {
			synchronized (LOCK) {
				listOfBuckets = null;
				lastFolderName = null;
				listOfLastFiles = null;
			}
		}
	}

	/**
	 * Checks if the connection to the Google Storage is established.
	 *
	 * @return {@code true} if connected; {@code false} otherwise.
	 */
	public boolean isConnected() {
		return client != null;
	}

	/**
	 * Creates a connection to the Google Storage.
	 *
	 * @throws StorageException
	 * 		If connection could not be established
	 */
	public Storage createConnection() throws UserError {
		client = createConnectionInstance(credentialProvider.getProjectId(), credentialProvider.acquireCredentials());
		return client;
	}

	/**
	 * Creates a Storage client
	 *
	 * @param projectId
	 *      the Google Cloud project id
	 * @param credentials
	 *      the Google Credentials for the API calls
	 * @return the new client
	 */
	private Storage createConnectionInstance(String projectId, GoogleCredentials credentials) {
		LogService.getRoot().finer("Initializing connection to Google Cloud Storage...");
		Storage storage = StorageOptions.newBuilder()
				.setHost(System.getProperty("cloud_connectivity.google.storage.url", "https://storage.googleapis.com"))
				.setProjectId(projectId).setCredentials(credentials).build().getService();
		LogService.getRoot().finer("Connection to Google Cloud Storage established successfully.");
		return storage;
	}


	/**
	 * Retrieves a list of buckets contained in the Google Storage.
	 *
	 * @return List of buckets.
	 */
	public List<GoogleStorageFile> getBuckets() {
		LogService.getRoot().finer("Listing Google Storage buckets...");
		synchronized (LOCK) {
			if (listOfBuckets == null && isConnected()) {
				listOfBuckets = new LinkedList<>();
				for (Bucket bucket : client.list().iterateAll()) {
					GoogleStorageFile file = new GoogleStorageFile(GoogleStorageFile.getDelimiterChar() + bucket.getName(), true);
					file.setLastModified(bucket.getCreateTime());
					listOfBuckets.add(file);
				}
			}

			if (listOfBuckets != null) {
				return new LinkedList<>(listOfBuckets);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Retrieves a list of last files contained in the specified folder in the Google Storage. When the folder for which
	 * this method is called matches the previous one, the saved files of the last call are returned.
	 *
	 * @param remoteFolder
	 * 		the folder to which the path is provided.
	 * @return List of files.
	 * @throws IllegalArgumentException
	 * 		if the remoteFolder is null or empty.
	 */
	public List<GoogleStorageFile> getFiles(String remoteFolder) {
		LogService.getRoot().finer("Querying files in " + remoteFolder);
		if (!isConnected()) {
			return Collections.emptyList();
		} else if (remoteFolder == null || "".equals(remoteFolder.trim())) {
			throw new IllegalArgumentException("path must not be null or empty!");
		} else {
			synchronized (LOCK) {
				if (remoteFolder.equals(lastFolderName) && listOfLastFiles != null) {
					LogService.getRoot().finer("Returning list of last files...");
					return listOfLastFiles;
				}

				String bucketName = GoogleStorageFile.getBucketName(remoteFolder);
				if ("".equals(bucketName)) {
					return getBuckets();
				}

				// extract the file name
				String subfolder = GoogleStorageFile.getFileName(remoteFolder);
				if (!"".equals(subfolder)) {
					// folder in bucket => prefix needs a trailing delimiter
					subfolder = subfolder + GoogleStorageFile.getDelimiter();
				}
				LogService.getRoot().finer("Subfolder is " + subfolder);
				// iterate over all blob elements in the folder
				List<GoogleStorageFile> files = new LinkedList<>();
				Page<Blob> blobs = client.list(bucketName, Storage.BlobListOption.currentDirectory(), Storage.BlobListOption.prefix(subfolder));
				for (Blob blob : blobs.iterateAll()) {
					// exclude the current directory entry from the list
					if (blob.getName().length() <= subfolder.length()) {
						LogService.getRoot().finer("Excluding directory " + blob.getName());
						continue;
					}
					// retrieve the correct folder name
					String blobPath = getFolderName(GoogleStorageFile.getDelimiterChar() + bucketName
							+ GoogleStorageFile.getDelimiterChar() + blob.getName());
					GoogleStorageFile file = new GoogleStorageFile(blobPath, blob.isDirectory());
					if (file.isFile()) {
						file.setLastModified(blob.getCreateTime());
						file.setSizeInBytes(blob.getSize());
					}
					files.add(file);
				}
				lastFolderName = remoteFolder;
				listOfLastFiles = files;

				return files;
			}
		}
	}

	/**
	 * Returns the file in the Google Storage as a lazily loaded buffered file object. The caller is
	 * responsible for closing the stream by calling {@link BufferedFileObject#close()} after finishing using the
	 * stream.
	 *
	 * @param path
	 * 		the file to be returned.
	 * @param downloadErrorSupplier
	 *      what to do if an error is thrown while streaming in
	 *
	 * @return the buffered stream.
	 */
	protected BufferedFileObject readFile(GoogleStorageFile path, LazyLoadedBufferedFileObject.DownloadErrorSupplier downloadErrorSupplier) {
		return new LazyLoadedBufferedFileObject(strategy -> {
			try {
				BlobId blobId = BlobId.of(path.getBucketName(), path.getFileName());
				Blob blob = client.get(blobId);
				if (blob == null) {
					throw new CannotReadError("Cannot read resource: " + path.getPath());
				}

				if (strategy == LazyLoadedBufferedFileObject.ResourceLoadingStrategy.MEMORY_OPTIMIZED) {
					LogService.getRoot().fine("Google Storage readFile operation: loading to memory...");
						return new MemoryOperationOptimizedBufferedFileObject(blob.getContent());
				} else {
					LogService.getRoot().fine("Google Storage readFile operation: loading to file...");
						File file = FileOperationOptimizedBufferedFileObject.getTempFile();
						blob.downloadTo(file.toPath());
						return new FileOperationOptimizedBufferedFileObject(file, downloadErrorSupplier);
				}
			} catch (StorageException | CannotReadError e) {
				throw downloadErrorSupplier.get(e);
			}
		}, downloadErrorSupplier, path.getPath());
	}

	public LazyLoadedBufferedFileObject.DownloadErrorSupplier getDefaultDownloadErrorSupplier(String remoteFile, Operator operator) {
		return new GoogleStorageDownloadErrorSupplier(remoteFile, operator);
	}


	/**
	 * Checks if a parent (folder or bucket) of a file object exists in the Storage.
	 *
	 * @param path
	 * 		the path of which the parent in the Storage is checked.
	 * @return {@code true} if the parent exists.
	 */
	public boolean checkIfParentExists(String path) {
		if (!isConnected() || path == null || "".equals(path.trim())) {
			return false;
		} else {
			synchronized (LOCK) {
				String bucketName = GoogleStorageFile.getBucketName(path);
				// extract the file name
				String subfolder = GoogleStorageFile.getFileName(path);
				if (subfolder.isEmpty() || subfolder.equals(GoogleStorageFile.getDelimiter())) {
					// no parent
					return false;
				}
				int index = subfolder.lastIndexOf(GoogleStorageFile.getDelimiterChar());
				subfolder = index == -1 ? "" : subfolder.substring(0, index);
				if ("".equals(subfolder)) {
					// get parent of the bucket => is the base folder, check if bucket exists
					return bucketExists(bucketName);
				}
				subfolder = subfolder + GoogleStorageFile.getDelimiter();
				try {
					Blob entry = client.get(bucketName, subfolder);
					if (entry == null) {
						return false;
					}
					return entry.exists();
				} catch (StorageException e) {
					return false;
				}
			}
		}
	}

	/**
	 * Computes the correct name of the parent.
	 *
	 * @param name
	 * 		the path of the folder.
	 * @return the corrected path depending on whether it is a bucket, folder, or file.
	 */
	public String getFolderName(String name) {
		// retrieve the correct folder name
		if (name.endsWith("/") || name.endsWith(GoogleStorageFile.getDelimiter())) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	@Override
	public GoogleService clientFor() {
		return GoogleStorageService.INSTANCE;
	}

	private boolean bucketExists(String bucketName) {
		// check in cache
		if (listOfBuckets != null && listOfBuckets.contains(new GoogleStorageFile(GoogleStorageFile.getDelimiter() + bucketName))) {
			return true;
		}
		// look for an exact match among the buckets starting with the name
		for (Bucket bucket : client.list(Storage.BucketListOption.prefix(bucketName)).iterateAll()) {
			if (bucketName.equals(bucket.getName())) {
				return true;
			}
		}
		return false;
	}
}
