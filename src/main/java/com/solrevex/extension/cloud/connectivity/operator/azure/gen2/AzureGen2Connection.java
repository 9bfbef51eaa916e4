/*
 * Connects to Azure Data Lake Storage Gen2 and lists, reads, writes and deletes paths of the form
 * /filesystem/path/inside. Service clients are cached in a static map keyed by the connection's
 * full parameter map, and getClient builds a new client whenever the parameters no longer match a
 * cached key. File system listings are cached per client in a static weak map, and each instance
 * also caches its most recent folder listing. Service principal credentials run their token
 * requests on a shared executor that starts a new thread per task and blocks the caller until the
 * task ends. The test action builds a client outside the cache and lists file systems, so
 * credential or endpoint errors become a failure result.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.gen2;

import com.azure.core.exception.AzureException;
import com.azure.core.http.rest.PagedResponse;
import com.azure.core.util.BinaryData;
import com.azure.core.util.Configuration;
import com.azure.core.util.Context;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.azure.storage.file.datalake.DataLakeFileClient;
import com.azure.storage.file.datalake.DataLakeFileSystemClient;
import com.azure.storage.file.datalake.DataLakeServiceClient;
import com.azure.storage.file.datalake.DataLakeServiceClientBuilder;
import com.azure.storage.file.datalake.models.DataLakeStorageException;
import com.azure.storage.file.datalake.models.FileSystemItem;
import com.azure.storage.file.datalake.models.ListPathsOptions;
import com.azure.storage.file.datalake.models.PathItem;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.LinkedMap;

/**
 * Connection class representing Azure Data Lake Storage Gen2 {@link CloudConnection}.
 *
 */
public class AzureGen2Connection extends ConnectionAdapter implements CloudConnection{

    /**
     * Type of the provider
     */
    public static final String CLOUD_PROVIDER_TYPE_AZURE_GEN2 = "Azure Data Lake Storage Gen2";
    /**
     * Message key for the IllegalArgumentException raised when a path argument is null or blank.
     */
    private static final String ERRORKEY_AZURE_GEN2_PATH_EMPTY = "error.azure.gen2.path.empty.label";
    /**
     * Upper bound on cached clients; getClient evicts the oldest entries beyond it.
     */
    private static final int MAX_CLIENT_CACHE_SIZE = 50;
    /**
     * Keyed by the whole parameter map, so changing any parameter makes getClient build a new
     * client. LinkedMap keeps insertion order, so remove(0) drops the oldest entry. This map is
     * shared by all instances and guarded by STATIC_LOCK.
     */
    private static LinkedMap<Map<String, String>, DataLakeServiceClient> clients = new LinkedMap<Map<String, String>, DataLakeServiceClient>();
    /**
     * Holds the result of the last getFiles call together with lastFolderName; both are guarded by
     * LOCK and reset by clearCache.
     */
    private List<AzureGen2File> listOfLastFiles;
    private String lastFolderName;
    private TestConfigurableAction testAction;
    /**
     * Per-instance lock for lastFolderName and listOfLastFiles; the static caches use STATIC_LOCK.
     */
    private final Object LOCK = new Object();
    /**
     * Weak keys let an entry be collected once its client is no longer reachable, for example
     * after the client has been evicted from clients.
     */
    private static Map<DataLakeServiceClient, List<AzureGen2File>> listOfFileSystems = new WeakHashMap<>();
    /**
     * Guards clients, listOfFileSystems and the lazy creation of authorizationPool.
     */
    private static final Object STATIC_LOCK = new Object();
    /**
     * Created on first use and then shared by every connection that authorizes with a service
     * principal.
     */
    private static ExecutorService authorizationPool = null;

    /**
     * Returns the executor service for Azure AD based authorization purposes.
     *
     * @return executor service
     */
    private static ExecutorService getAuthorizationPool() {
        // Check and create happen under one lock, so concurrent callers still end up with a single
        // executor.
        synchronized (STATIC_LOCK) {
            if (authorizationPool == null) {
                authorizationPool = new BlockingOuterThreadExecutor();
            }
        }
        return authorizationPool;
    }

    /**
     * Customized executor that runs each command on a new thread and blocks the calling thread until it finishes.
     */
    private static class BlockingOuterThreadExecutor extends AbstractExecutorService{

        /**
         * Threads started by execute and not yet removed; isTerminated and awaitTermination read
         * it under lock.
         */
        private List<Thread> runningThreads = new ArrayList<Thread>();
        /**
         * Once true, execute rejects new tasks. No method resets it.
         */
        private boolean shutdownStarted = false;
        private final Object lock = new Object();

        /**
         * Marks the executor as shut down; no new tasks will be accepted afterwards.
         */
        @Override
        public void shutdown() {
            LogService.getRoot().finest("Shutting down custom executor.");
            synchronized (lock) {
                shutdownStarted = true;
            }
        }

        /**
         * Marks the executor as shut down without stopping running tasks.
         *
         * @return always an empty list
         */
        @Override
        public List<Runnable> shutdownNow() {
            LogService.getRoot().finest("Shutting down custom executor now. No action");
            synchronized (lock) {
                shutdownStarted = true;

            }
            // Tasks are never queued, so nothing can be pending; running threads are not
            // interrupted either.
            return new ArrayList<Runnable>();
        }

        /**
         * Returns {@code true} if this executor has been shut down.
         *
         * @return {@code true} if this executor has been shut down
         */
        @Override
        public boolean isShutdown() {
            synchronized (lock) {
                return this.shutdownStarted;
            }
        }

        /**
         * Returns {@code true} if all tasks have completed following shut down.
         * Note that {@code isTerminated} is never {@code true} unless
         * either {@code shutdown} or {@code shutdownNow} was called first.
         *
         * @return {@code true} if all tasks have completed following shut down
         */
        @Override
        public boolean isTerminated() {
            synchronized (lock) {
                return shutdownStarted && runningThreads.isEmpty();
            }

        }

        /**
         * Waits for the running tasks to complete or the timeout to occur, whichever happens first.
         *
         * @param timeout
         *            the maximum time to wait
         * @param unit
         *            the time unit of the timeout argument
         * @return {@code true} if no tasks are running anymore
         * @throws InterruptedException
         *             if interrupted while waiting
         */
        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            Objects.requireNonNull(unit);
            LogService.getRoot().finest("Await termination custom executor: start.");
            // The timeout is a single budget spread over all joins, measured from this start time.
            long startTime = System.currentTimeMillis();
            long timeoutMillis = unit.toMillis(timeout);
            long elapsedMillis = 0l;
            int index = 0;
            List<Thread> threads;
            synchronized (lock) {
                // Works on a copy so the loop's indexes stay valid while other threads change
                // runningThreads.
                threads = new ArrayList<Thread>(runningThreads);
                index = threads.size() - 1;
            }
            // Walks from the newest thread back to the oldest, giving each join only the time
            // left. Example: with a 1000 ms timeout and a first join that returns after 600 ms,
            // the next join waits at most 400 ms. The loop stops once the elapsed time reaches the
            // timeout.
            for (; index >= 0 && elapsedMillis < timeoutMillis; index--, elapsedMillis = System.currentTimeMillis() - startTime) {
                elapsedMillis = System.currentTimeMillis() - startTime;
                synchronized (lock) {
                    threads.get(index).join(timeoutMillis - elapsedMillis);
                    if (!threads.get(index).isAlive()) {
                        // Threads that have finished are removed here as well, because execute
                        // removes its thread only after its own join returns.
                        runningThreads.remove(threads.get(index));
                    }
                }
            }
            LogService.getRoot().finest("Await termination custom executor: end.");
            synchronized (lock) {
                // Counts every thread still registered, including any thread that awaitTermination
                // did not reach before the timeout.
                return runningThreads.isEmpty();
            }
        }

        /**
         * Runs the given command on a new thread and waits for it to finish.
         *
         * @param command the runnable task
         * @throws RejectedExecutionException if the executor has already been shut down
         * @throws NullPointerException       if command is null
         */
        @Override
        public void execute(Runnable command) {
            Objects.requireNonNull(command);
            LogService.getRoot().finest("Starting new command in custom executor...");
            // Each command gets its own new thread; no thread is reused.
            Thread t = new Thread(() -> {
                command.run();
            });
            // The shutdown check, the start and the registration share one lock, so shutdown
            // cannot be set between the check and the add.
            synchronized (lock) {
                if (shutdownStarted) {
                    throw new RejectedExecutionException("Shutdown already started, cannot submit new tasks.");
                }
                t.start();
                runningThreads.add(t);
            }
            try {
                // The caller blocks here until the task finishes, so submit and invokeAll
                // inherited from AbstractExecutorService effectively run synchronously.
                t.join();
                synchronized (lock) {
                    runningThreads.remove(t);
                }
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag, then interrupts the worker. In this path
                // the worker stays in runningThreads until awaitTermination finds it no longer
                // alive.
                Thread.currentThread().interrupt();
                LogService.getRoot().log(Level.WARNING,
                        "Error (running command in custom executor): " + e + Arrays.stream(e.getStackTrace())
                                .map(StackTraceElement::toString).collect(Collectors.joining("\n")));
                t.interrupt();
            }
            LogService.getRoot().finest("End of command in custom executor.");
        }
    }


    public AzureGen2Connection() {
        // The test action builds a fresh client from the current parameters instead of using
        // getClient, so testing adds nothing to the clients cache.
        testAction = new TestConfigurableAction() {
            @Override
            public ActionResult doWork() {
                ActionResult.Result result = null;
                String message = null;
                try {
                    DataLakeServiceClient testClient = createConnectionInstance();
                    // Listing file systems sends a real request, so bad credentials or a bad
                    // endpoint surface as a RuntimeException here.
                    listFileSystems(testClient);
                    result = ActionResult.Result.SUCCESS;
                    message = I18N.getGUIMessage("configurable.action.azure.gen2.test_connection.success.label");
                } catch (RuntimeException e) {
                    result = ActionResult.Result.FAILURE;
                    // Appends the cause's message after a space; it is empty when there is no
                    // cause or the cause has no message.
                    String causeMessage = (e.getCause() != null && e.getCause().getMessage() != null) ? (" " + e.getCause().getMessage()) : "";
                    message = I18N.getGUIMessage("configurable.action.azure.gen2.test_connection.failure.label", e.getMessage() + causeMessage);
                    LogService.getRoot().log(Level.WARNING, "Error: ", e);
                    LogService.getRoot().log(Level.WARNING,
                            "Stacktrace:\n" + e + Arrays.stream(e.getStackTrace())
                                    .map(StackTraceElement::toString).collect(Collectors.joining("\n")));
                    if (e.getCause() != null) {
                        LogService.getRoot().log(Level.WARNING,
                                "Stacktrace (cause): " + e.getCause() + Arrays.stream(e.getCause().getStackTrace())
                                        .map(StackTraceElement::toString).collect(Collectors.joining("\n")));
                    }
                }
                return new SimpleActionResult(message, result);
            }
        };
    }

    public void cleanUp() {
        clearCache();
    }

    public void clearCache() {
        // Runs only when a client already exists for the current parameters, because calling
        // getClient otherwise would build a client just to remove its listing.
        if (isConnected()) {
            synchronized (STATIC_LOCK) {
                // Drops this client's file system listing so the next listFileSystems call
                // requests it again.
                listOfFileSystems.remove(getClient());
            }
            synchronized (LOCK) {
                lastFolderName = null;
                listOfLastFiles = null;
            }
        }
    }

    /**
     * Checks if the connection is already established or not yet.
     *
     * @return true in case connection is already established.
     */
    public boolean isConnected() {
        synchronized (STATIC_LOCK) {
            // getDecryptedParameters builds a new map on each call, so the lookup relies on map
            // equality, not identity.
            return clients.get(getDecryptedParameters()) != null;
        }
    }

    @Deprecated
    public DataLakeServiceClient createConnection() {
        // getClient returns the cached client or creates and caches one.
        return getClient();
    }

    @Deprecated
    public void checkConnection() {
        // just get the client, will create if doesn't exist
        getClient();
    }

    /**
     * You should not have to call this directly. Creates a new client instance for the connection.
     *
     * @return the client instance
     */
    private DataLakeServiceClient createConnectionInstance() {
        DataLakeServiceClientBuilder builder = new DataLakeServiceClientBuilder();
        String accountName = getParameter(AzureGen2ConnectionConfigurator.PARAMETER_ACCOUNT_NAME);

        // If the method matches neither constant, no credential is set on the builder.
        if (AzureGen2ConnectionConfigurator.AUTHORIZATION_METHOD_SHARED_KEY.equals(getParameter(AzureGen2ConnectionConfigurator.PARAMETER_AUTHORIZATION_METHOD))) {
            String accountKey = getParameter(AzureGen2ConnectionConfigurator.PARAMETER_ACCOUNT_KEY);
            StorageSharedKeyCredential sharedKeyCredential = new StorageSharedKeyCredential(accountName, accountKey);
            builder.credential(sharedKeyCredential);

        } else if (AzureGen2ConnectionConfigurator.AUTHORIZATION_METHOD_AD_SERVICE_PRINCIPAL.equals(getParameter(AzureGen2ConnectionConfigurator.PARAMETER_AUTHORIZATION_METHOD))) {
            String clientId = getParameter(AzureGen2ConnectionConfigurator.PARAMETER_SERVICE_PRINCIPAL_CLIENT_ID);
            String clientKey = getParameter(AzureGen2ConnectionConfigurator.PARAMETER_SERVICE_PRINCIPAL_CLIENT_KEY);
            String tenantId = getParameter(AzureGen2ConnectionConfigurator.PARAMETER_SERVICE_PRINCIPAL_TENANT_ID);

            // Token requests for this credential run on the shared blocking executor.
            ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                    .executorService(getAuthorizationPool())
                    .clientId(clientId)
                    .clientSecret(clientKey)
                    .tenantId(tenantId)
                    .build();
            builder.credential(clientSecretCredential);
        }
        // a system property may put the service at another address, which holds the account in its path (e.g. a local server)
        String serviceUrl = System.getProperty("cloud_connectivity.azure.gen2.url");
        builder.endpoint(serviceUrl == null || serviceUrl.isEmpty() ? "https://" + accountName + ".dfs.core.windows.net" : serviceUrl + "/" + accountName);
        return builder.buildClient();
    }

    public String getTypeId() {
        return AzureGen2ConnectionConfigurator.TYPE_ID;
    }

    public TestConfigurableAction getTestAction() {
        return testAction;
    }

    public Collection<ConfigurableAction> getActions() {
        return null;
    }

    /**
     * Only the most recent folder is cached per instance. Asking for the same folder again returns
     * the same list object until clearCache runs or another folder is requested.
     */
    public List<AzureGen2File> getFiles(String folderName) {
        if (folderName == null || "".equals(folderName.trim())) {
            throw new IllegalArgumentException(I18N.getErrorMessage(ERRORKEY_AZURE_GEN2_PATH_EMPTY));
        }
        synchronized (LOCK) {
            if (folderName.equals(lastFolderName) && listOfLastFiles != null) {
                return listOfLastFiles;
            }
        }

        // The listing runs outside LOCK, so concurrent callers may each list and the last one to
        // store its result wins.
        List<AzureGen2File> files = listFiles(getClient(), folderName);

        synchronized (LOCK) {
            lastFolderName = folderName;
            listOfLastFiles = files;
            return listOfLastFiles;
        }
    }

    public boolean checkIfParentExists(String file) {
        if (file == null || "".equals(file.trim())) {
            return false;
        }
        return parentExists(getClient(), file);
    }

    public BufferedFileObject readFile(final String file, final LazyLoadedBufferedFileObject.DownloadErrorSupplier downloadErrorSupplier) {
        // The supplier runs only when the content is first needed, so the path check and the
        // download are both deferred until then.
        final LazyLoadedBufferedFileObject.BufferedFileObjectSupplier supplier =
                resourceLoadingStrategy -> {
                    if (file == null || "".equals(file.trim())) {
                        throw new IllegalArgumentException(I18N.getErrorMessage(ERRORKEY_AZURE_GEN2_PATH_EMPTY));
                    }

                    String fileSystemName = getFileSystemName(file);
                    String fileName = getFileName(file);
                    DataLakeFileSystemClient fsClient = getClient().getFileSystemClient(fileSystemName);
                    DataLakeFileClient fClient = fsClient.getFileClient(fileName);


                    // MEMORY_OPTIMIZED reads the whole file into a byte array. Every other
                    // strategy downloads to a temporary file.
                    if (resourceLoadingStrategy == LazyLoadedBufferedFileObject.ResourceLoadingStrategy.MEMORY_OPTIMIZED) {

                        LogService.getRoot().fine("Azure Gen2 readFile operation: loading to memory...");
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        fClient.read(bo);
                        return new MemoryOperationOptimizedBufferedFileObject(bo.toByteArray());
                    } else {
                        // any other strategy loads the content into a temporary file
                        LogService.getRoot().fine("Azure Gen2 readFile operation: loading to file...");
                        File f = FileOperationOptimizedBufferedFileObject.getTempFile();
                        // The second argument allows overwriting an existing file at the temp
                        // path.
                        fClient.readToFile(f.getAbsolutePath(), true);
                        return new FileOperationOptimizedBufferedFileObject(f, downloadErrorSupplier);
                    }
                };

        LogService.getRoot().fine("Azure Gen2 readFile operation requested. Using lazy loading strategy, delaying reading from the cloud.");
        // Nothing is read from the cloud at this point; the returned object holds the supplier,
        // the error supplier, the path and this connection.
        return new LazyLoadedBufferedFileObject(supplier, downloadErrorSupplier, file, this);

    }

    public void writeFile(String file, InputStream inputStream) throws IOException {
        if (file == null || "".equals(file.trim())) {
            throw new IllegalArgumentException(I18N.getErrorMessage(ERRORKEY_AZURE_GEN2_PATH_EMPTY));
        }
        String fileSystemName = getFileSystemName(file);
        String fileName = getFileName(file);
        DataLakeFileSystemClient fsClient = getClient().getFileSystemClient(fileSystemName);
        // Passing true replaces an existing file at that path instead of failing.
        DataLakeFileClient fClient = fsClient.createFile(fileName, true);
        // Streams the input as the file's content, again with overwrite allowed.
        fClient.upload(BinaryData.fromStream(inputStream), true);
    }

    @Override
    public boolean deleteResource(String file) throws IOException {
        // A null path is not checked, so trim() throws NullPointerException.
        if ("".equals(file.trim())) {
            throw new IllegalArgumentException(I18N.getErrorMessage(ERRORKEY_AZURE_GEN2_PATH_EMPTY));
        }
        String fileSystemName = getFileSystemName(file);
        String fileName = getFileName(file);
        try {
            DataLakeFileSystemClient fsClient = getClient().getFileSystemClient(fileSystemName);
            fsClient.deleteFile(fileName);
            return true;
        } catch (DataLakeStorageException e) {
            // A 404 means the file was not there and is reported as false. Other storage errors,
            // and any other AzureException, are wrapped in IOException.
            if (e.getStatusCode() == 404) {
                return false;
            } else {
                throw new IOException(e);
            }
        } catch (AzureException e) {
            throw new IOException(e);
        }

    }

    @Override
    public boolean deleteResourceRecursive(String directory) throws IOException {
        if ("".equals(directory.trim())) {
            throw new IllegalArgumentException(I18N.getErrorMessage(ERRORKEY_AZURE_GEN2_PATH_EMPTY));
        }
        String fileSystemName = getFileSystemName(directory);
        String directoryName = getFileName(directory);
        try {
            DataLakeFileSystemClient fsClient = getClient().getFileSystemClient(fileSystemName);
            // Passing true as the recursive flag deletes the directory together with everything
            // below it.
            fsClient.deleteDirectoryWithResponse(directoryName, true, null, null, Context.NONE).getValue();
            return true;
        } catch (DataLakeStorageException e) {
            // As in deleteResource, a missing directory gives false rather than an exception.
            if (e.getStatusCode() == 404) {
                return false;
            } else {
                throw new IOException(e);
            }
        } catch (AzureException e) {
            throw new IOException(e);
        }

    }

    /**
     * Returns the delimiter character
     *
     * @return delimiter character
     */
    public static char getDelimiterChar() {
        return AzureGen2File.getDelimiterChar();
    }

    /**
     * Returns the delimiter string
     *
     * @return delimiter string
     */
    public static String getDelimiter() {
        return "" + getDelimiterChar();
    }


    /**
     * Returns the file system name, i.e. the first segment of the path
     *
     * @param file path
     * @return file system name
     */
    public static String getFileSystemName(String file) {
        // One leading delimiter is stripped first. With "/" as the delimiter, "/data/in/a.csv"
        // gives "data", and "/data" gives "data".
        if (file.startsWith(getDelimiter())) {
            file = file.substring(1);
        }
        int index = file.indexOf(getDelimiter());
        // Requiring index > 0 means a delimiter at position 0 is not a split point, so "//x"
        // returns "/x" unchanged.
        if (index > 0) {
            return file.substring(0, index);
        }
        return file;
    }

    /**
     * Returns the part of the path after the file system name, or an empty string if there is none
     *
     * @param file path
     * @return path inside the file system
     */
    public static String getFileName(String file) {
        // With "/" as the delimiter, "/data/in/a.csv" gives "in/a.csv", while "/data" and "data"
        // give "".
        if (file.startsWith(getDelimiter())) {
            file = file.substring(1);
        }
        int index = file.indexOf(getDelimiter());
        if (index > 0) {
            return file.substring(file.indexOf(getDelimiter()) + 1);
        }
        return "";
    }

    /**
     * list all filesystems a user has access to; caches the result per client and returns only the cached result until clearCache() method is invoked.
     *
     * @param client the client to use
     * @return list of filesystem names
     */
    protected static List<AzureGen2File> listFileSystems(DataLakeServiceClient client) {
        // Checking and storing happen in separate lock sections, so two threads may both list the
        // same client; the later put replaces the earlier one.
        synchronized (STATIC_LOCK) {
            if (listOfFileSystems.containsKey(client)) {
                return listOfFileSystems.get(client);
            }
        }

        List<AzureGen2File> result = new LinkedList<>();
        // Pages are fetched one at a time as the iterator advances.
        Iterator<PagedResponse<FileSystemItem>> it = client.listFileSystems().iterableByPage().iterator();

        while (it.hasNext()) {
            PagedResponse<FileSystemItem> response = it.next();
            response.getValue().forEach(fsItem -> {
                result.add(new AzureGen2File(fsItem));
            });
            // A missing or empty continuation token marks the last page.
            if (response.getContinuationToken() == null || "".equals(response.getContinuationToken())) {
                break;
            }
        }
        synchronized (STATIC_LOCK) {
            listOfFileSystems.put(client, result);
        }

        return result;

    }

    /**
     * List all folders and files of a folder.
     *
     * @param client the client to use
     * @param path the folder path
     * @return the folders and files directly inside the folder
     */
    protected static List<AzureGen2File> listFiles(DataLakeServiceClient client, String path) {
        if (path == null || "".equals(path.trim())) {
            throw new IllegalArgumentException("path must not be null or empty!");
        }
        String fileSystemName = getFileSystemName(path);
        String subfolder = getFileName(path);
        // The path "/" strips to an empty file system name, so listing the root returns the file
        // systems themselves.
        if ("".equals(fileSystemName)) {
            return listFileSystems(client);
        }

        List<AzureGen2File> files = new LinkedList<>();
        DataLakeFileSystemClient fsClient = client.getFileSystemClient(fileSystemName);
        // The listing is non-recursive, so only the direct children of subfolder are returned; an
        // empty subfolder lists the file system root.
        Iterator<PagedResponse<PathItem>> it = fsClient.listPaths(new ListPathsOptions().setPath(subfolder).setRecursive(false), Duration.ofMinutes(15)).iterableByPage().iterator();

        while (it.hasNext()) {
            PagedResponse<PathItem> response = it.next();
            response.getValue().forEach(pathItem -> {
                // Item names are relative to the file system, so the full path is rebuilt, e.g.
                // "/data/in/a.csv".
                AzureGen2File file = new AzureGen2File(getDelimiter() + fileSystemName + getDelimiter() + pathItem.getName(), pathItem.isDirectory());
                // Directories get no last-modified time or size.
                if (!pathItem.isDirectory()) {
                    file.setLastModified(pathItem.getLastModified().toInstant().toEpochMilli());
                    file.setSizeInBytes(pathItem.getContentLength());
                }
                files.add(file);
            });
            if (response.getContinuationToken() == null || "".equals(response.getContinuationToken())) {
                break;
            }
        }
        return files;
    }

    protected static boolean parentExists(DataLakeServiceClient client, String path) {
        if (path == null || "".equals(path.trim())) {
            throw new IllegalArgumentException("path must not be null or empty!");
        }
        // early escape for special case
        if ("/".equals(path)) {
            return false;
        }
        String fileSystemName = getFileSystemName(path);
        String subfolder = getFileName(path);

        // A path that names only a file system, such as "/data" or "/data/", has no parent inside
        // it here.
        if (subfolder.isEmpty() || subfolder.equals(AzureGen2File.getDelimiter())) {
            return false;
        }

        // Cuts at the last delimiter. "/data/in/a.csv" gives "in", and "/data/a.csv" gives "",
        // which lists the file system root.
        int index = subfolder.lastIndexOf(AzureGen2File.getDelimiterChar());
        subfolder = index == -1 ? "" : subfolder.substring(0, index);
        try {
            DataLakeFileSystemClient fsClient = client.getFileSystemClient(fileSystemName);
            // Asking for the first page sends the request. A DataLakeStorageException, such as a
            // missing path or file system, yields false; other exceptions propagate.
            fsClient.listPaths(new ListPathsOptions().setPath(subfolder).setRecursive(false), Duration.ofMinutes(15)).iterableByPage().iterator().hasNext();
            return true;
        } catch (DataLakeStorageException e) {
            return false;
        }
    }


    /**
     * Returns the list of defined connection parameter key/values.
     *
     * @return key/value pairs
     */
    private Map<String, String> getDecryptedParameters() {
        // Values are read through getParameter, so the cache key holds the same values that
        // createConnectionInstance uses.
        Map<String, String> result = new HashMap<>();
        getParameters().keySet().forEach(k -> {
            result.put(k, getParameter(k));
        });
        return result;
    }

    DataLakeServiceClient getClient(){
        DataLakeServiceClient client;
        synchronized (STATIC_LOCK) {
            // Any difference in parameters, such as a changed key or account, misses this check
            // and creates a new client.
            if (!clients.keySet().contains(getDecryptedParameters())) {
                LogService.getRoot().config("Connection parameters changed. Updating connection before operation.");
                clients.put(getDecryptedParameters(), createConnectionInstance());
                while (clients.size() > MAX_CLIENT_CACHE_SIZE) {
                    // Evicts in insertion order; adding the 51st distinct parameter set removes
                    // the first one. The evicted client's listing in listOfFileSystems can then be
                    // collected.
                    clients.remove(0);
                }
            }
            client = clients.get(getDecryptedParameters());
        }
        return client;
    }

    public void initConfiguration() {
        // Passes the AZURE_LOG_LEVEL system property, defaulting to WARNING, into the Azure SDK's
        // global configuration.
        Configuration.getGlobalConfiguration().put("AZURE_LOG_LEVEL", System.getProperty("AZURE_LOG_LEVEL", "WARNING"));
    }
}
