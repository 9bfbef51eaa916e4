/*
 * Connects to Azure Blob Storage using the account name, key and endpoint protocol from the
 * connection parameters, and offers listing, lazy download, upload and delete of blobs. Blobs are
 * addressed by paths of the form /container/blob/name. Every remote operation gets its client from
 * getClient, which keeps a static cache keyed by the full set of decrypted parameters and guarded
 * by STATIC_LOCK, so instances with equal parameters share one client. The container list and the
 * last listed folder are cached per instance under LOCK, and clearCache or cleanUp drops them.
 * getContainerName and getFileName split each path at its first delimiter after an optional
 * leading one, and every remote call uses that split.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.RetryNoRetry;
import com.microsoft.azure.storage.ServiceProperties;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;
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
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.LinkedMap;

/**
 * A connection to an Azure Blob Storage.
 *
 */
public class AzureBlobConnection extends ConnectionAdapter implements CloudConnection {

    public static final String CLOUD_PROVIDER_TYPE_AZURE_BLOB = "Azure Blob Storage";

    /**
     * Maximum number of cached clients. As soon as this number is reached, old clients will be removed from the cache.
     */
    private static final int MAX_CLIENT_CACHE_SIZE = 50;

    /**
     * Lock for static fields
     */
    private static final Object STATIC_LOCK = new Object();

    /**
     * Wrapper for download exceptions.
     *
     */
    private class AzureBlobDownloadErrorSupplier implements LazyLoadedBufferedFileObject.DownloadErrorSupplier {

        private Operator operator;

        public AzureBlobDownloadErrorSupplier(Operator operator) {
            this.operator = operator;
        }

        @Override
        public UserError get(Throwable cause) {
            String i18nKey;
            // Failures in building the client (bad URI, bad key) and runtime exceptions map to the
            // connection-failed message. Any other cause, such as a StorageException or
            // IOException during the transfer, maps to the download-failed message, with the
            // cause's own message passed as the argument.
            if(cause instanceof URISyntaxException || cause instanceof InvalidKeyException || cause instanceof RuntimeException){
                i18nKey = "azure.blobstorage.connection_failed";
            }else{
                i18nKey = "azure.blobstorage.download_failed";
            }
            return new UserError(operator, cause, i18nKey, new Object[]{cause.getMessage()});
        }
    }

    /**
     * cached clients
     */
    private static LinkedMap<Map<String, String>, CloudBlobClient> clients = new LinkedMap<>();

    @Deprecated
    public static final String AZURE_BLOB_FOLDER_NAME = "Azure Blob Storage";

    /**
     * Per-instance listing caches, guarded by LOCK: the container list, plus the entries of the
     * single folder that getFiles listed last, together with that folder's path.
     */
    private List<AzureBlobFile> listOfContainers;
    private List<AzureBlobFile> listOfLastFiles;
    private String lastFolderName;

    private TestConfigurableAction testAction;

    /**
     * Per-instance lock for the listing caches only; the static client cache has its own
     * STATIC_LOCK.
     */
    private final Object LOCK = new Object();

    public AzureBlobConnection(){
        // The test builds a fresh client instead of taking one from the cache, so checking edited
        // parameters leaves the shared client cache untouched.
        testAction = new TestConfigurableAction(){
            @Override
            public ActionResult doWork(){
                ActionResult.Result result = null;
                String message = null;
                CloudBlobClient testClient = null;
                try {
                    testClient = createConnectionInstance();
                    // adapt retry policy and timeouts for test functionality
                    BlobRequestOptions options = testClient.getDefaultRequestOptions();
                    // At most 10 seconds for the whole request and 2.5 seconds per attempt, with
                    // no retries, so a wrong account or endpoint fails quickly instead of waiting
                    // through the default retry policy.
                    options.setMaximumExecutionTimeInMs(10000);
                    options.setTimeoutIntervalInMs(2500);
                    options.setRetryPolicyFactory(RetryNoRetry.getInstance());
                    testClient.setDefaultRequestOptions(options);
                    // the download of the server properties is used as test
                    ServiceProperties props = testClient.downloadServiceProperties();
                    // Reading a field of the downloaded properties; the download succeeding is
                    // what shows that the account name, key and endpoint work.
                    props.getLogging().getVersion();
                    result = ActionResult.Result.SUCCESS;
                    message = I18N.getGUIMessage("configurable.action.azure.blobstorage.test_connection.success.label");
                } catch (StorageException | InvalidKeyException | URISyntaxException e) {
                    result = ActionResult.Result.FAILURE;
                    // The cause's message, if there is one, is appended after a space, so the
                    // dialog shows the underlying error as well as the storage error.
                    String causeMessage = e.getCause() != null && e.getCause().getMessage() != null ? " " + e.getCause().getMessage() : "";
                    message = I18N.getGUIMessage("configurable.action.azure.blobstorage.test_connection.failure.label", e.getMessage() + causeMessage);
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
     * Makes the next getContainers or getFiles call list from the service again; the client cache
     * is left as it is.
     */
    public void clearCache() {
        synchronized (LOCK) {
            this.listOfContainers = null;
            this.lastFolderName = null;
            this.listOfLastFiles = null;
        }
    }

    @Override
    @Deprecated
    public boolean isConnected() {
        // Reports only whether a client for the current parameters is cached, not whether the
        // service is reachable.
        synchronized (STATIC_LOCK) {
            return clients.get(getDecryptedParameters()) != null;
        }
    }

    @Deprecated
    public CloudBlobClient createConnection() throws InvalidKeyException, URISyntaxException {
        // Returns the cached client from getClient, creating one only when none exists for the
        // current parameters.
        return getClient();
    }

    /**
     * Builds the connection string from the account_name, account_key and endpoint parameters,
     * with endpoint used as the protocol (e.g. https), and parses it. Parsing can throw
     * InvalidKeyException or URISyntaxException, which callers pass on or wrap. The result is not
     * cached here.
     */
    private CloudBlobClient createConnectionInstance() throws InvalidKeyException, URISyntaxException {
        String accountName = getParameter("account_name");
        String accountKey = getParameter("account_key");
        String protocol = getParameter("endpoint");

        String connectionString = "DefaultEndpointsProtocol=" + protocol + ";AccountName=" + accountName + ";AccountKey=" + accountKey;
        // a system property may put the Blob service at another address, which holds the account in its path (e.g. a local emulator)
        String serviceUrl = System.getProperty("cloud_connectivity.azure.blobstorage.url");
        if (serviceUrl != null && !serviceUrl.isEmpty()) {
            connectionString += ";BlobEndpoint=" + serviceUrl + "/" + accountName;
        }
        CloudStorageAccount account = CloudStorageAccount.parse(connectionString);
        return account.createCloudBlobClient();
    }

    public char getDelimiterChar() {
        return '/';
    }

    public String getDelimiter() {
        return getDelimiterChar() + "";
    }

    /**
     * Each container becomes a directory entry /name with its last-modified time. The returned
     * list is a copy, so callers can change it without touching the cache.
     */
    public List<AzureBlobFile> getContainers() throws URISyntaxException, InvalidKeyException{
        synchronized (LOCK) {
            if (listOfContainers == null) {
                listOfContainers = new LinkedList<>();
                for (CloudBlobContainer container : getClient().listContainers()) {
                    AzureBlobFile file = new AzureBlobFile(getDelimiterChar() + container.getName(), true);
                    file.setLastModified(container.getProperties().getLastModified().getTime());
                    listOfContainers.add(file);
                }
            }
            return new LinkedList<>(listOfContainers);
        }
    }

    public List<AzureBlobFile> getFiles(String path) throws StorageException, URISyntaxException, InvalidKeyException{
        if(path == null || "".equals(path.trim())){
            throw new IllegalArgumentException("path must not be null or empty!");
        }

        synchronized (LOCK) {
            // Repeated listings of the same path return the cached list itself, until clearCache
            // or a listing of another path replaces it.
            if (path.equals(lastFolderName) && listOfLastFiles != null) {
                return listOfLastFiles;
            } else {
                String containerName = getContainerName(path);
                // A path with no container part, such as "/", lists the containers instead and
                // leaves the folder cache unchanged.
                if ("".equals(containerName)) {
                    return getContainers();
                }
                String subfolder = getFileName(path);

                List<AzureBlobFile> files = new LinkedList<>();
                // listBlobs on a directory reference returns one level only: deeper blobs show up
                // as CloudBlobDirectory prefixes, which become folder entries.
                for (ListBlobItem blob : getClient().getContainerReference(containerName).getDirectoryReference(subfolder).listBlobs()) {
                    if (blob instanceof CloudBlobDirectory) {
                        CloudBlobDirectory dBlob = (CloudBlobDirectory) blob;
                        // The prefix is relative to the container and ends with the delimiter, so
                        // "dir/sub/" under container cont becomes the folder /cont/dir/sub.
                        String name = getFolderName(dBlob.getPrefix());
                        files.add(new AzureBlobFile(getDelimiterChar() + containerName + getDelimiterChar() + name, true));
                    } else {
                        // Any item that is not a directory is taken as a blob and carries size and
                        // modification time; folder entries carry neither.
                        CloudBlob cBlob = (CloudBlob) blob;
                        AzureBlobFile file = new AzureBlobFile(getDelimiterChar() + containerName + getDelimiterChar() + cBlob.getName(), false);
                        file.setLastModified(cBlob.getProperties().getLastModified().getTime());
                        file.setSizeInBytes(cBlob.getProperties().getLength());
                        files.add(file);
                    }
                }
                lastFolderName = path;
                listOfLastFiles = files;
                return files;
            }
        }
    }

    public BufferedFileObject readFile(AzureBlobFile file, LazyLoadedBufferedFileObject.DownloadErrorSupplier downloadErrorSupplier) {
        // The download is deferred: the lambda runs only when the returned object needs its
        // content, and the strategy passed in chooses between a byte array in memory and a
        // temporary file.
        return new LazyLoadedBufferedFileObject((resourceLoadingStrategy) -> {
            try {
                String containerName = getContainerName(file.getPath());
                String fileName = getFileName(file.getPath());

                CloudBlobContainer container = getClient().getContainerReference(containerName);
                CloudBlob fileObject = container.getBlobReferenceFromServer(fileName);
                if(resourceLoadingStrategy == LazyLoadedBufferedFileObject.ResourceLoadingStrategy.MEMORY_OPTIMIZED){
                    LogService.getRoot().fine("Azure Blob Storage readFile operation: loading to memory...");
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    fileObject.download(buffer);
                    return new MemoryOperationOptimizedBufferedFileObject(buffer.toByteArray());
                }else{
                    LogService.getRoot().fine("Azure Blob Storage readFile operation: loading to file...");
                    File f = FileOperationOptimizedBufferedFileObject.getTempFile();
                    fileObject.downloadToFile(f.getPath());
                    return new FileOperationOptimizedBufferedFileObject(f, downloadErrorSupplier);
                }
            } catch (StorageException | IOException | URISyntaxException | InvalidKeyException | RuntimeException ex) {
                // Every failure, runtime ones included, is turned by the supplier into the error
                // that is thrown, so callers of the lazy load see one error type.
                throw downloadErrorSupplier.get(ex);
            }
        }, downloadErrorSupplier, file.getPath(), this);
    }

    public void writeResource(String file, InputStream data)
            throws IOException, URISyntaxException, InvalidKeyException {

        String containerName = getContainerName(file);
        String fileName = getFileName(file);

        try {
            CloudBlobContainer container = getClient().getContainerReference(containerName);
            // A container that does not exist yet is created first, so writing
            // /newcontainer/file.csv needs no separate setup step.
            container.createIfNotExists();
            CloudBlockBlob blob = container.getBlockBlobReference(fileName);
            blob.upload(data, -1);  // -1: the length of the stream is unknown
        } catch (StorageException e) {
            // Storage failures surface as IOException with the StorageException as cause; bad key
            // or address errors pass through unchanged.
            throw new IOException(e);
        }
    }

    @Override
    public boolean deleteResource(String file) throws IOException {

        String containerName = getContainerName(file);
        String fileName = getFileName(file);

        try {
            CloudBlobContainer container = getClient().getContainerReference(containerName);
            CloudBlob fileObject = container.getBlobReferenceFromServer(fileName);
            return fileObject.deleteIfExists();
        }catch (StorageException e) {
            // A 404 status is reported as false, the same result deleteIfExists gives when nothing
            // was removed. Any other storage status, and key or address errors, become
            // IOException.
            if(e.getHttpStatusCode() == 404) {        // Not Found
                return false;
            }else{
                throw new IOException(e);
            }
        } catch (URISyntaxException | InvalidKeyException e) {
            throw new IOException(e);
        }
    }

    public LazyLoadedBufferedFileObject.DownloadErrorSupplier getDefaultDownloadErrorSupplier(Operator operator) {
        return new AzureBlobDownloadErrorSupplier(operator);
    }

    /**
     * Tells whether the folder that contains the path holds at least one blob; for /cont/dir/a.csv
     * it checks for items under cont/dir/. Blank paths return false, as do paths that name only a
     * container (/cont or /cont/) and any failure while resolving or listing.
     */
    public boolean checkIfParentExists(String path) throws InvalidKeyException{
        if(path == null || "".equals(path.trim())){
            return false;
        }

        synchronized (LOCK) {
            String containerName = getContainerName(path);
            String subfolder = getFileName(path);
            if(subfolder.isEmpty() || subfolder.equals(getDelimiter())){
                return false;
            }

            try {
                // Only the first item is requested. A folder in blob storage exists only through
                // the blobs under it, so no items means no parent.
                return getClient().getContainerReference(containerName).getBlockBlobReference(subfolder).getParent().listBlobs().iterator().hasNext();
            } catch (StorageException | URISyntaxException | RuntimeException e) {
                // the parent could not be resolved or listed
                return false;
            }
        }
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
        return "cloud-azure-blobstorage";
    }

    /**
     * Drops one leading delimiter and returns the text before the next one: /cont/dir/a.csv gives
     * cont, /cont gives cont, and / gives an empty string, which getFiles reads as the container
     * root.
     */
    public String getContainerName(String path) {
        if (path.startsWith(getDelimiter())) {
            path = path.substring(1);
        }
        int index = path.indexOf(getDelimiter());
        if (index > 0) {
            return path.substring(0, index);
        } else {
            return path;
        }
    }

    /**
     * Returns what follows the container, i.e. the blob name inside it: /cont/dir/a.csv gives
     * dir/a.csv, while /cont and /cont/ both give an empty string.
     */
    public String getFileName(String path) {
        if (path.startsWith(getDelimiter())) {
            path = path.substring(1);
        }
        int index = path.indexOf(getDelimiter());
        if (index > 0) {
            return path.substring(path.indexOf(getDelimiter()) + 1);
        } else {
            return "";
        }
    }

    /**
     * Strips one trailing delimiter, so dir/sub/ becomes dir/sub; with the fixed '/' delimiter,
     * both checks test the same character.
     */
    public String getFolderName(String name) {
        if (name.endsWith("/") || name.endsWith(getDelimiter())) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * Collects every parameter through getParameter into a new map, which serves as the client
     * cache key; equal maps reuse one client across instances.
     */
    private Map<String, String> getDecryptedParameters(){
        Map<String, String> result = new HashMap<>();
        getParameters().keySet().forEach(k -> result.put(k, getParameter(k)));
        return result;
    }

    /**
     * Returns the client cached for the current parameters, creating and storing one on first use
     * or after any parameter changes. LinkedMap keeps insertion order, so remove(0) drops the
     * oldest entry until at most MAX_CLIENT_CACHE_SIZE (50) remain. A client for evicted
     * parameters is simply created again on its next use.
     */
    CloudBlobClient getClient() throws URISyntaxException, InvalidKeyException {
        synchronized (STATIC_LOCK) {
            if (!clients.keySet().contains(getDecryptedParameters())) {
                LogService.getRoot().config("Connection parameters changed. Updating connection before operation.");
                clients.put(getDecryptedParameters(), createConnectionInstance());
                while (clients.size() > MAX_CLIENT_CACHE_SIZE) {
                    clients.remove(0);
                }
            }

            return clients.get(getDecryptedParameters());
        }
    }
}
