package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkBaseException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.client.builder.AwsSyncClientBuilder;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.amazonaws.services.kms.model.DescribeKeyRequest;
import com.amazonaws.services.kms.model.NotFoundException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3EncryptionClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.KMSEncryptionMaterials;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StaticEncryptionMaterialsProvider;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.extension.cloud.connectivity.operator.base.CloudConnection;
import com.solrevex.extension.cloud.connectivity.utils.FileOperationOptimizedBufferedFileObject;
import com.solrevex.extension.cloud.connectivity.utils.LazyLoadedBufferedFileObject;
import com.solrevex.extension.cloud.connectivity.utils.MemoryOperationOptimizedBufferedFileObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.collections4.map.LinkedMap;

/**
 * Amazon S3 connection object. Enables the user to configure a connection to amazon s3 servers.
 *
 */
public class AmazonS3Connection extends ConnectionAdapter implements CloudConnection {

	public static final String CLOUD_PROVIDER_TYPE_AMAZON_S3 = "Amazon S3";

	/**
	 * Exception type for indicating an item is not found on Amazon S3.
	 */
	public static class AmazonS3ResourceNotFoundError extends SdkBaseException {

		/**
		 * Serial
		 */
		private static final long serialVersionUID = -8082790267144071527L;

		/**
		 * Create new instance with exception message.
		 *
		 * @param message
		 *            description of the error cause.
		 */
		public AmazonS3ResourceNotFoundError(String message) {
			super(message);
		}
	}

	/**
	 * Error supplier for Amazon exceptions.
	 */
	private class AmazonS3DownloadErrorSupplier implements LazyLoadedBufferedFileObject.DownloadErrorSupplier {

		private String filePath;
		private Operator operator;

		/**
		 * @param operator
		 *            operator associated with the file
		 * @param filePath
		 *            path to the file
		 */
		public AmazonS3DownloadErrorSupplier(String filePath, Operator operator) {
			super();
			this.filePath = filePath;
			this.operator = operator;
		}

		@Override
		public UserError get(Throwable cause) {

			String bucketName = getBucketName(filePath);
			String fileName = getFileName(filePath);

			// This check comes first because AmazonS3ResourceNotFoundError extends
			// SdkBaseException, not AmazonServiceException, so the status-code branch never sees
			// it.
			if (cause instanceof AmazonS3ResourceNotFoundError) {
				return new UserError(operator, cause, AmazonS3Connection.I18N_NOT_FOUND, new Object[] { fileName, bucketName });
			} else if (cause instanceof AmazonServiceException) {
				AmazonServiceException ase = (AmazonServiceException) cause;

				if (ase.getStatusCode() == 401) {
					return new UserError(operator, ase, "amazon.request_reject.unauthorized");
				} else if (ase.getStatusCode() == 403) {
					return new UserError(operator, ase, "amazon.request_reject.forbidden", new Object[] { fileName, bucketName });
				} else if (ase.getStatusCode() == 404) {
					return new UserError(operator, ase, AmazonS3Connection.I18N_NOT_FOUND, new Object[] { fileName, bucketName });
				} else {
					return new UserError(operator, ase, "amazon.request_reject", new Object[] { ase.getMessage() });
				}
			} else if (cause instanceof IOException) {
				return new UserError(operator, cause, "amazon.download_failed", new Object[] { cause.getMessage() });
			} else {
				return new UserError(operator, cause, "amazon.connection_failed", new Object[] { cause.getMessage() });
			}
		}
	}

	private static LinkedMap<Map<String, String>, AmazonS3> clients = new LinkedMap<>();
	// maximum number of cached clients
	private static final int MAX_CLIENT_CACHE_SIZE = 50;
	private static final Object STATIC_LOCK = new Object();

	private AWSKMS kms;

	@Deprecated
	public static final String AMAZON_S3_FOLDER_NAME = "Amazon S3";

	// View caches
	private List<AmazonS3File> listOfBuckets;
	private List<AmazonS3File> listOfLastFiles;
	private String lastFolderName;
	private TestConfigurableAction testAction;

	private final Object LOCK = new Object();

	/** Not found error message properties */
	private static final String I18N_NOT_FOUND = "amazon.request_reject.not_found";
	public static final String DEFAULT_ENDPOINT = "http://s3.amazonaws.com";

	/**
	 * Creates a new connection object.
	 */
	public AmazonS3Connection() {
		testAction = new TestConfigurableAction() {

			@Override
			public ActionResult doWork() {
				ActionResult.Result result = null;
				String message = null;
				AmazonS3 testClient = null;
				try {
					// The test builds a fresh client from the current parameters instead of using
					// the cache, so testing neither reuses nor fills the static client cache. When
					// a KMS key is set, this call also assigns kms, which the next line relies on.
					testClient = createConnectionInstance();
					if (kms != null) {
						String kmsKey = getParameter("kms_key_id");
						// This checks that the configured key exists. A missing key surfaces as
						// the NotFoundException caught below.
						kms.describeKey(new DescribeKeyRequest().withKeyId(kmsKey));
					}

					String bucketName = getParameter("bucket");
					if (bucketName == null || bucketName.trim().isEmpty()) {
						// no bucket parameter, test something irrelevant
						testClient.doesBucketExistV2("irrelevant");
						try {
							testClient.listBuckets();
						} catch (AmazonServiceException e) {
							result = ActionResult.Result.FAILURE;
							if (e.getStatusCode() == 403) {
								message = I18N.getGUIMessage(
										"configurable.action.amazon.test_connection.failure_listbuckets_permissions.label",
										new Object[] { bucketName });
							} else {
								message = e.getErrorMessage();
							}
							return new SimpleActionResult(message, result);
						}
					} else {
						if (!testClient.doesBucketExistV2(bucketName)) {
							result = ActionResult.Result.FAILURE;
							message = I18N.getGUIMessage(
									"configurable.action.amazon.test_connection.failure_bucket_missing.label",
									new Object[] { bucketName });
							return new SimpleActionResult(message, result);
						}
						try {
							ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucketName)
									.withDelimiter(getDelimiter());
							testClient.listObjects(listObjectsRequest);
						} catch (AmazonS3Exception e) {
							result = ActionResult.Result.FAILURE;
							if (e.getStatusCode() == 403) {
								message = I18N.getGUIMessage(
										"configurable.action.amazon.test_connection.failure_bucket_permissions.label",
										new Object[] { bucketName });
							} else {
								message = e.getErrorMessage();
							}
							return new SimpleActionResult(message, result);
						} catch (AmazonClientException e) {
							result = ActionResult.Result.FAILURE;
							message = I18N
									.getGUIMessage("configurable.action.amazon.test_connection.failure_bucket.label");
							LogService.getRoot().log(Level.SEVERE, "Failed to access bucket.", e);
							return new SimpleActionResult(message, result);
						}
					}
					result = ActionResult.Result.SUCCESS;
					message = I18N.getGUIMessage("configurable.action.amazon.test_connection.success.label");
				} catch (NotFoundException e) {
					result = ActionResult.Result.FAILURE;
					message = I18N.getGUIMessage("configurable.action.amazon.test_connection.failure_kms_not_found.label");
				} catch (AmazonServiceException e) {
					result = ActionResult.Result.FAILURE;
					message = I18N.getGUIMessage("configurable.action.amazon.test_connection.failure.label",
							new Object[] { e.getMessage() });
				} finally {
					// the test's clients are not cached, so their connection pools are released here
					if (testClient != null) {
						testClient.shutdown();
						if (kms != null) {
							kms.shutdown();
						}
					}
				}
				return new SimpleActionResult(message, result);
			}
		};
	}

	@Override
	public void cleanUp() {
		clearCache();
	}

	/**
	 * Clears the cached bucket files.
	 */
	public void clearCache() {
		synchronized (LOCK) {
			listOfBuckets = null;
			lastFolderName = null;
			listOfLastFiles = null;
		}
	}

	@Override
	public boolean isConnected() {
		// This is true only once getClient has cached a client for the current parameter values.
		// It never creates one, so after a parameter edit it returns false until the next
		// getClient call.
		synchronized (STATIC_LOCK) {
			return clients.get(getDecryptedParameters()) != null;
		}
	}

	/** Returns the client for this connection
	 *
	 *
	 * @return the client
	 * @throws AmazonServiceException
	 *             if an error occurred while creating the client
	 * @deprecated use {@link #getClient()} instead
	 */
	@Deprecated
	public AmazonS3 createConnection() throws AmazonServiceException {
		return getClient();
	}

	/**
	 * Creates a connection instance
	 *
	 * @return the created AmazonS3 client
	 * @throws AmazonServiceException
	 *             if an error occurred while creating the client
	 */
	private AmazonS3 createConnectionInstance() throws AmazonServiceException {
		String kmsKey = getParameter("kms_key_id");
		Boolean useDefaultCredentialProvider = Boolean
				.valueOf(getParameter("default_provider_credential_chain"));
		Boolean useCustomEndpoint = Boolean.valueOf(getParameter("use_custom_endpoint"));

		String accessKey = null;
		String secretKey = null;
		String sessionToken = null;

		if (!useDefaultCredentialProvider) {
			accessKey = getParameter("access_key_id");
			secretKey = getParameter("secret_key");
			sessionToken = getParameter("session_token");
		}

		String url = null;
		String region = null;
		if (useCustomEndpoint) {
			url = getParameter("endpoint_url");
		} else {
			// check for region
			region = getParameter("region");
			// This value is a sentinel, not a real region. It makes the client use the default
			// endpoint with a null signing region. A custom endpoint skips region handling
			// entirely.
			if ("autodetect S3 region".equals(region)) {
				// still need a URL
				url = DEFAULT_ENDPOINT;
				region = null;
			}
		}

		AwsClientBuilder.EndpointConfiguration endpoint = null;
		if (url != null) {
			endpoint = new AwsClientBuilder.EndpointConfiguration(url, null);
		}

		// A blank or missing KMS key gives a plain client. Otherwise an encryption client is
		// built, and it and its KMS client share the same credentials and endpoint or region.
		if (kmsKey == null || kmsKey.trim().isEmpty()) {
			kms = null;
			AmazonS3ClientBuilder s3Builder = AmazonS3ClientBuilder.standard();
			// When the default provider chain is selected, no credentials are set, so the SDK
			// builder falls back to its default chain.
			if (!useDefaultCredentialProvider) {
				setCredential(s3Builder, accessKey, secretKey, sessionToken);
			}
			if (endpoint == null) {
				return s3Builder.withRegion(region).build();
			} else {
				return s3Builder.withEndpointConfiguration(endpoint).build();
			}
		} else {
			AWSKMSClientBuilder kmsBuilder = AWSKMSClientBuilder.standard();
			if (!useDefaultCredentialProvider) {
				setCredential(kmsBuilder, accessKey, secretKey, sessionToken);
			}
			if (endpoint == null) {
				kmsBuilder.setRegion(region);
			} else {
				kmsBuilder.setEndpointConfiguration(endpoint);
			}
			kms = kmsBuilder.build();

			AmazonS3EncryptionClientBuilder s3Builder = AmazonS3EncryptionClientBuilder.standard();
			if (!useDefaultCredentialProvider) {
				setCredential(s3Builder, accessKey, secretKey, sessionToken);
			}
			if (endpoint == null) {
				s3Builder.setRegion(region);
			} else {
				s3Builder.setEndpointConfiguration(endpoint);
			}
			s3Builder.setKms(kms);
			s3Builder.setEncryptionMaterials(new StaticEncryptionMaterialsProvider(new KMSEncryptionMaterials(kmsKey)));
			return s3Builder.build();
		}
	}

	private AwsSyncClientBuilder setCredential(AwsSyncClientBuilder builder, String accessKey, String secretKey,
			String sessionToken) {
		// A blank session token means long-lived keys. A non-blank one switches to temporary
		// session credentials.
		if (sessionToken == null || sessionToken.trim().isEmpty()) {
			builder.setCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)));
		} else {
			builder.setCredentials(
					new AWSStaticCredentialsProvider(new BasicSessionCredentials(accessKey, secretKey, sessionToken)));
		}
		return builder;
	}

	public char getDelimiterChar() {
		// checks for the connection delimiter parameter
		String delimiter = getParameter("delimiter");
		if (delimiter != null && !delimiter.isEmpty()) {
			return delimiter.charAt(0);
		}

		// fall back to the default '/' delimiter
		return '/';
	}

	public String getDelimiter() {
		return "" + getDelimiterChar();
	}

	/** Returns the connection KMS key or {@code null} if connection has none.
	 *
	 * @return KMS key id, or {@code null} if id not set
	 */
	public String getKMSKey() {
		return getParameter("kms_key_id");
	}

	/** List all S3 buckets
	 *
	 * @throws AmazonClientException
	 *             if an error occurred while listing buckets
	 */
	public List<AmazonS3File> getBuckets() throws AmazonClientException {
		AmazonS3 client = getClient();
		synchronized (LOCK) {
			if (listOfBuckets == null && isConnected()) {
				listOfBuckets = new LinkedList<>();

				// first check for "bucket" connection parameter
				String bucketName = getParameter("bucket");
				// With a bucket parameter, only that bucket is shown. listObjects is called just
				// so an inaccessible bucket raises an exception, and no creation date is set.
				if (bucketName != null && !bucketName.trim().isEmpty()) {
					// if bucket exists, only that one can be seen
					ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucketName)
							.withDelimiter(getDelimiter());
					client.listObjects(listObjectsRequest);
					listOfBuckets.add(new AmazonS3File(getDelimiterChar() + bucketName, true));
				} else {
					for (Bucket bucket : client.listBuckets()) {
						AmazonS3File file = new AmazonS3File(getDelimiterChar() + bucket.getName(), true);
						file.setLastModified(bucket.getCreationDate().getTime());
						listOfBuckets.add(file);
					}
				}
			}
		}

		if (listOfBuckets != null) {
			// A copy is returned so callers cannot change the cached bucket list.
			return new LinkedList<>(listOfBuckets);
		} else {
			return Collections.emptyList();
		}
	}

	/** List all Amazon S3 files in the given Amazon S3 path.
	 *
	 * @param path
	 *            path in Amazon S3
	 * @throws AmazonClientException
	 *             if an error occurred while listing files
	 */
	public List<AmazonS3File> getFiles(String path) throws AmazonClientException {
		if (!isConnected()) {
			return Collections.emptyList();
		}
		if (path == null || "".equals(path.trim())) {
			throw new IllegalArgumentException("path must not be null or empty!");
		}

		synchronized (LOCK) {
			// returns the already crawled files if nothing is to do
			if (path.equals(lastFolderName) && listOfLastFiles != null) {
				return listOfLastFiles;
			}

			String bucketName = getBucketName(path);
			if ("".equals(bucketName)) {
				// returns all buckets if path is too short
				return getBuckets();
			}
			String subfolder = getFileName(path);
			// The trailing delimiter makes the prefix match only children of folder "x" ("x/"),
			// not sibling keys such as "xy.csv".
			if (!"".equals(subfolder)) {
				subfolder = subfolder + getDelimiter();
			}

			List<AmazonS3File> files = new LinkedList<>();
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucketName)
					.withPrefix(subfolder).withDelimiter(getDelimiter());
			ObjectListing objects = getClient().listObjects(listObjectsRequest);

			boolean onceMore = true;
			// onceMore makes the first page be processed even when it is not truncated. Each later
			// page is fetched only while the previous listing reports truncation.
			while (objects.isTruncated() || onceMore) {

				for (String folder : objects.getCommonPrefixes()) {
					// Common prefixes end with the delimiter, for example "x/sub/". It is cut so
					// the entry path reads "/b/x/sub".
					if (folder.endsWith(getDelimiter())) {
						folder = folder.substring(0, folder.length() - 1);
					}
					files.add(new AmazonS3File(getDelimiterChar() + bucketName + getDelimiterChar() + folder, true));
				}

				for (S3ObjectSummary os : objects.getObjectSummaries()) {
					// Keys ending with the delimiter are folder placeholder objects, and they are
					// already represented by a common prefix.
					if (os.getKey().endsWith(getDelimiter())) {
						continue;
					}
					AmazonS3File file = new AmazonS3File(getDelimiterChar() + bucketName + getDelimiterChar() + os.getKey(),
							false);
					file.setLastModified(os.getLastModified().getTime());
					file.setSizeInBytes(os.getSize());
					files.add(file);
				}

				if (objects.isTruncated()) {
					objects = getClient().listNextBatchOfObjects(objects);
				} else {
					onceMore = false;
				}
			}

			// refills listOfLastFiles
			lastFolderName = path;
			listOfLastFiles = files;

			return files;
		}
	}

	/**
	 * Reads content from a given Amazon S3 file.
	 *
	 * @param file
	 *            Amazon S3 file to read
	 * @param downloadErrorSupplier
	 *            Amazon error supplier
	 * @return Buffered file object
	 *
	 */
	public BufferedFileObject readFile(AmazonS3File file, LazyLoadedBufferedFileObject.DownloadErrorSupplier downloadErrorSupplier) {

		LazyLoadedBufferedFileObject.BufferedFileObjectSupplier fileLoader = resourceLoadingStrategy -> {

			// This populates the client cache before the download if the current parameters have
			// no client yet.
			if (!isConnected()) {
				createConnection();
			}

			String bucketName = getBucketName(file.getPath());
			String fileName = getFileName(file.getPath());
			// A path with no delimiter after the bucket yields an empty file name, so the whole
			// path is used as the key instead.
			if (fileName.isEmpty() && !file.getPath().isEmpty()) {
				fileName = file.getPath();
			}

			try {
				AmazonS3 client = getClient();
				GetObjectRequest getRequest = new GetObjectRequest(bucketName, fileName);
				// A missing object is reported as AmazonS3ResourceNotFoundError, so the error
				// supplier can map it to the not-found message.
				if (client.doesObjectExist(bucketName, fileName)) {
					S3Object fileObject = client.getObject(getRequest);
					// The memory strategy holds the whole object in a byte array. The other
					// strategy streams it to a temp file.
					if (resourceLoadingStrategy == LazyLoadedBufferedFileObject.ResourceLoadingStrategy.MEMORY_OPTIMIZED) {
						LogService.getRoot().fine("Amazon S3 readFile operation: loading to memory...");
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						Tools.copyStreamSynchronously(fileObject.getObjectContent(), buffer, true);

						return new MemoryOperationOptimizedBufferedFileObject(buffer.toByteArray());
					} else {
						LogService.getRoot().fine("Amazon S3 readFile operation: loading to file...");

						File f = FileOperationOptimizedBufferedFileObject.getTempFile();
						FileOutputStream fo = new FileOutputStream(f);
						Tools.copyStreamSynchronously(fileObject.getObjectContent(), fo, true);
						return new FileOperationOptimizedBufferedFileObject(f, downloadErrorSupplier);
					}
				} else {
					String args[] = { fileName, bucketName };
					throw new AmazonS3ResourceNotFoundError(
							I18N.getErrorMessage(AmazonS3Connection.I18N_NOT_FOUND, args));
				}

			} catch (AmazonClientException | IOException e) {
				// shield in a way that the lazy loader can process this to get a proper user error
				throw downloadErrorSupplier.get(e);
			}
		};

		return new LazyLoadedBufferedFileObject(fileLoader, downloadErrorSupplier, file.getPath(), this);
	}

	@Override
	public boolean deleteResource(String filePath) throws IOException {
		return deleteResource(filePath, false);
	}

	@Override
	public boolean deleteResourceRecursive(String directory) throws IOException {
		return deleteResource(directory, true);
	}

	private boolean deleteResource(String filePath, boolean recursive) throws IOException {
		// construct file object from file path
		AmazonS3File file = new AmazonS3File(filePath);
		String bucketName = getBucketName(file.getPath());
		String fileName = getFileName(file.getPath());
		if (fileName.isEmpty() && !file.getPath().isEmpty()) {
			fileName = file.getPath();
		}
		// The path is tried as a single object first. Only if no such object exists is it treated
		// as a folder prefix.
		if (deleteFile(bucketName, fileName)) {
			return true;
		}

		// if delete file fails, try to delete as directory
		List<AmazonS3File> files = getFiles(filePath);
		// A missing folder returns false, and an empty one is just its placeholder object, which
		// the listing leaves out. A non-empty folder throws unless deletion is recursive.
		if (files != null && !files.isEmpty()) {
			if (!recursive) {
				throw new IOException(I18N.getErrorMessage("error.amazon.delete_failed_not_empty"));
			}
		} else {
			return deleteFile(bucketName, fileName + getDelimiter());
		}

		// delete files recursively
		for (AmazonS3File f : files) {
			// Each call to getFiles replaces the single-folder cache, so nested deletions
			// overwrite it as they go.
			deleteResource(f.getPath(), true);
		}
		// the folder's own placeholder object, if any
		deleteFile(bucketName, fileName + getDelimiter());

		return true;
	}

	private boolean deleteFile(String bucketName, String fileName) {
		AmazonS3 client = getClient();
		// The object is fetched to obtain its key before deletion. A missing object returns false
		// without a delete call.
		GetObjectRequest getRequest = new GetObjectRequest(bucketName, fileName);
		if (client.doesObjectExist(bucketName, fileName)) {
			S3Object fileObject = client.getObject(getRequest);
			if (fileObject != null) {
				// the content is not read: aborting it frees its connection in the client's pool
				fileObject.getObjectContent().abort();
				client.deleteObject(bucketName, fileObject.getKey());
				// the deleted entry must not come back from a cached listing
				clearCache();
				return true;
			}
		}
		return false;
	}

	/**
	 * Get default download error supplier for Amazon S3
	 *
	 * @param operator
	 *            operator associated with the file, optional
	 * @param filePath
	 *            file path of the file to download, optional
	 */
	public LazyLoadedBufferedFileObject.DownloadErrorSupplier getDefaultDownloadErrorSupplier(String filePath,
			Operator operator) {
		return new AmazonS3DownloadErrorSupplier(filePath, operator);
	}

	public boolean checkIfParentExists(String path) {
		if (!isConnected() || path == null || "".equals(path.trim())) {
			return false;
		}

		AmazonS3 client = getClient();
		synchronized (LOCK) {
			String bucketName = getBucketName(path);
			String subfolder = getFileName(path);
			if (subfolder.isEmpty() || subfolder.equals(getDelimiter())) {
				return false;
			}
			// The parent prefix is whatever comes before the last delimiter. "/b/x/y.csv" lists
			// prefix "x/", while "/b/y.csv" lists the bucket root with prefix "".
			int index = subfolder.lastIndexOf(getDelimiterChar());
			if (index == -1) {
				subfolder = "";
			} else {
				subfolder = subfolder.substring(0, index);
			}
			if (!"".equals(subfolder)) {
				subfolder = subfolder + getDelimiter();
			}

			try {
				ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucketName)
						.withPrefix(subfolder).withDelimiter(getDelimiter());
				ObjectListing objects = client.listObjects(listObjectsRequest);

				int count = 0;
				count += objects.getCommonPrefixes().size();
				count += objects.getObjectSummaries().size();

				// Only the first page is counted, which is enough to tell empty from non-empty.
				// Any client error is reported as false.
				return count > 0;
			} catch (AmazonClientException e) {
				return false;
			}

		}
	}

	/** {@inheritDoc} */
	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	/** {@inheritDoc} */
	@Override
	public Collection<ConfigurableAction> getActions() {
		return null;
	}

	@Override
	public String getTypeId() {
		return "cloud-amazon-s3";
	}

	/**
	 * Extract S3 bucket name from resource path
	 *
	 * @param path
	 *            resource path
	 * @return bucket name
	 */
	public String getBucketName(String path) {

		// if 'bucket' parameter set, path is just a filename
		String bucketParam = getParameter("bucket");
		// A non-blank bucket parameter overrides any bucket segment in the path. Otherwise
		// "/b/x/y.csv" gives "b", "b" gives "b", and "/" gives "", which getFiles treats as a
		// request for the bucket list.
		if (bucketParam != null && !bucketParam.trim().isEmpty()) {
			return bucketParam;
		}

		// else, search for first /
		if (path.startsWith(getDelimiter())) {
			path = path.substring(1);
		}
		int index = path.indexOf(getDelimiter());
		if (index > 0) {
			return path.substring(0, index);
		}
		return path;
	}

	/**
	 * @param path
	 *            resource path
	 * @return file name without bucket name
	 */
	public String getFileName(String path) {

		String bucketParam = getParameter("bucket");
		// This strips the bucket segment when the path carries it. With bucket "b", "/b/x/y.csv"
		// becomes "/x/y.csv", and the leading delimiter is dropped below, giving "x/y.csv".
		// Without a bucket parameter the same path gives "b/x/y.csv" and then "x/y.csv". A bare
		// "/b" gives "".
		if (bucketParam != null && path.startsWith(getDelimiter() + bucketParam)) {
			path = path.substring(bucketParam.length() + 1);
		} else {
			if (path.startsWith(getDelimiter())) {
				path = path.substring(1);
			}
		}
		int index = path.indexOf(getDelimiter());
		if (index >= 0) {
			return path.substring(path.indexOf(getDelimiter()) + 1);
		}
		return "";
	}

	/**
	 * This builds a new map on each call. Cache lookups rely on map equality by content, not
	 * identity.
	 */
	private Map<String, String> getDecryptedParameters() {
		Map<String, String> result = new HashMap<>();

		getParameters().keySet().forEach(k -> result.put(k, getParameter(k)));

		return result;
	}

	/**
	 * Returns s3 client. Creates a new one if needed and removes the oldest cached ones when the cache is full.
	 * 
	 * @return {@link AmazonS3} client
	 */
	AmazonS3 getClient() {
		// The client cache is static, so it is shared by every connection object and guarded by
		// STATIC_LOCK rather than the per-instance LOCK. Entries are keyed by the whole map of
		// decrypted parameter values, so editing any parameter (even one that does not affect the
		// client) misses the cache and builds a new client. The old entry stays until it is
		// evicted.
		synchronized (STATIC_LOCK) {
			// if no client exists for the current parameters (ie. the connection has been edited), create one
			if (!clients.keySet().contains(getDecryptedParameters())) {
				LogService.getRoot().config("Connection parameters changed. Updating connection before operation.");
				// Create new instance
				clients.put(getDecryptedParameters(), createConnectionInstance());

				// LinkedMap keeps insertion order, so index 0 is the least recently created
				// client. Eviction keeps at most MAX_CLIENT_CACHE_SIZE clients across all
				// connections. A cache hit does not refresh an entry's position.
				while (clients.size() > MAX_CLIENT_CACHE_SIZE) {
					// remove the oldest entries and release their connection pools
					clients.remove(0).shutdown();
				}
			}

			return clients.get(getDecryptedParameters());
		}
	}

}
