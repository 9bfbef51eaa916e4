package com.solrevex.extension.cloud.connectivity.operator.google.drive;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleProjectCredentialProvider;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceClient;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.drive.scope.GoogleDriveReadScope;
import com.solrevex.extension.cloud.connectivity.operator.google.drive.scope.GoogleDriveReadWriteScope;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The Client to handle interactions with Google Drive
 *
 */
public class GoogleDriveClient implements GoogleServiceClient {
    /**
     * Global instance of the JSON factory.
     */
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    public static final String APPLICATION_NAME = "SolreVex";

    public static final char HASH = '#';
    public static final String FILE_ID_SEPARATOR = "  #";


    private Drive client;
    private TestConfigurableAction testAction;
    private final Object lock = new Object();
    private GoogleProjectCredentialProvider credentialProvider;

    /**
     * Creates a client instance for the given connection's scope
     *
     * @param connection the connection whose access scopes decide the client scope
     * @return GoogleServiceClient
     */
    public static GoogleDriveClient createClientForScope(GoogleServiceConnection connection) throws UserError {
        if (connection.getAccessScopes().contains("W")) {
            return GoogleDriveReadWriteScope.INSTANCE.createClient(connection, GoogleDriveClient.class);

        } else {
            return GoogleDriveReadScope.INSTANCE.createClient(connection, GoogleDriveClient.class);

        }
    }

    /**
     * Constructor for a Drive Client. The client still needs to be initialized with createConnection
     * before any actions can be performed on it.
     *
     * @param credentialProvider used to acquire the user credentials
     */
    public GoogleDriveClient(GoogleProjectCredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
        testAction = new TestConfigurableAction() {
            @Override
            public ActionResult doWork() {
                synchronized (lock) {
                    ActionResult.Result resultCode;
                    String message;
                    try {
                        Drive testClient = createConnection();
                        testClient.files().list()
                                .setPageSize(10)
                                .setFields("nextPageToken, files(id, name)")
                                .execute();
                        resultCode = ActionResult.Result.SUCCESS;
                        message = I18N.getGUIMessage("configurable.action.google.test_connection.success" + ".label");
                    } catch (UserError | IOException | GeneralSecurityException e) {
                        resultCode = ActionResult.Result.FAILURE;
                        message = I18N.getGUIMessage("configurable.action.google.test_connection.failure" + ".label", e.getMessage());
                    }
                    return new SimpleActionResult(message, resultCode);
                }
            }
        };
    }

    @Override
    public TestConfigurableAction getTestAction() {
        return testAction;
    }

    public Drive createConnection() throws IOException, GeneralSecurityException, UserError {
        client = createConnectionInstance(credentialProvider.acquireCredentials());
        return client;
    }

    /**
     * Tries to establish a connection to Drive using given credentials.
     *
     * @param credentials used to authorize the client
     * @return the new client
     * @throws IOException              if connecting to Google produces an error
     * @throws GeneralSecurityException if connecting to Google produces an error
     */
    private Drive createConnectionInstance(GoogleCredentials credentials) throws IOException, GeneralSecurityException {
        // Build a new authorized API client service.
        LogService.getRoot().finer("Initializing connection to Google Drive...");
        NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        HttpRequestInitializer requestInitializer = new HttpCredentialsAdapter(credentials);
        Drive drive = new Drive.Builder(httpTransport, JSON_FACTORY, requestInitializer)
                .setApplicationName(APPLICATION_NAME)
                .setRootUrl(System.getProperty("cloud_connectivity.google.drive.url", Drive.DEFAULT_ROOT_URL))
                .build();
        drive.files().list().execute();

        LogService.getRoot().finer("Connection to Google Drive established successfully.");
        return drive;
    }

    /**
     * Returns connection state
     *
     * @return true if client exists, otherwise false
     */
    public boolean isConnected() {
        return this.client != null;
    }

    @Override
    public GoogleService clientFor() {
        return GoogleDriveReadWriteScope.INSTANCE;
    }

    public File getFile(Operator driveOperator, String fileId) throws UserError {
        File file;
        try {
            file = this.client.files().get(fileId).execute();
        } catch (IOException e) {
            throw new UserError(driveOperator, "google_drive.read_connection_error", e.getMessage());
        }
        return file;
    }

    /**
     * Get the Google Drive root folder file
     *
     * @return the file of the root folder
     */
    public File getRootFolder(Operator driveOperator) throws UserError {
        File file;
        try {
            file = this.client.files().get("root").execute();
        } catch (IOException e) {
            throw new UserError(driveOperator, "google_drive.get_root_folderId_error", e.getMessage());
        }
        return file;
    }

    /**
     * Download a Document file from Google Drive and export it with the specified mimeType
     *
     * @param fileId   - ID of the file to export
     * @param mimeType - The MIME type of the format requested for this export.
     * @return a file object byte array that include the file data
     * @throws UserError if file export is unsuccessful
     */
    public BufferedFileObject exportFile(Operator driveOperator, String fileId, String mimeType) throws UserError {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        String msg = String.format("Exporting Google Workspace Doc file with mimetype: %s", mimeType);
        LogService.getRoot().finer(msg);
        try {
            this.client.files().export(fileId, mimeType).executeMediaAndDownloadTo(byteArrayOutputStream);
        } catch (IOException e) {
            throw new UserError(driveOperator, "google_drive.mimetype_conversion_export_error", e.getMessage());
        }
        return new BufferedFileObject(byteArrayOutputStream.toByteArray());
    }


    /**
     * Download a file from Google Drive.
     *
     * @param fileId - ID of the file to download
     * @return a file object byte array that include the file data
     * @throws UserError if file download is unsuccessful
     */
    public BufferedFileObject downloadFile(Operator driveOperator, String fileId) throws UserError {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        String msg = String.format("Downloading Google Drive file id: %s", fileId);
        LogService.getRoot().finer(msg);
        try {
            this.client.files().get(fileId).executeMediaAndDownloadTo(byteArrayOutputStream);
        } catch (IOException e) {
            throw new UserError(driveOperator, "google_drive.download_error", e.getMessage());
        }
        return new BufferedFileObject(byteArrayOutputStream.toByteArray());
    }

    /**
     * Create a new Google Drive Folder
     *
     * @param folderName - The name of the folder to create
     * @return The folder id
     * @throws UserError if folder creation is unsuccessful
     */
    public String createFolder(Operator driveOperator, String parentFolderId, String folderName) throws UserError {
        File fileMetadata = new File();
        fileMetadata.setName(folderName);
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        if (parentFolderId != null) {
            fileMetadata.setParents(Collections.singletonList(parentFolderId));
        }
        File createdFolder;
        try {
            createdFolder = this.client.files()
                    .create(fileMetadata)
                    .setFields("id")
                    .execute();
            LogService.getRoot().fine("Folder id: " + createdFolder.getId());
        } catch (IOException e) {
            throw new UserError(driveOperator, "google_drive.create_folder_connection_error", e.getMessage());
        }
        return createdFolder.getId();
    }

    /**
     * Deletes the file according to the file id given.
     *
     * @param fileId        - The file (or directory [folder]) to delete
     * @param failIfMissing - whether to throw user error if the file id is missing from Google Drive
     * @throws UserError if the delete action fails
     */
    public void deleteFile(Operator driveOperator, String fileId, boolean failIfMissing) throws UserError {
        File file = null;
        try {
            file = this.client.files().get(fileId).execute();
        } catch (IOException e) {
            if (failIfMissing || !(e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 404)) {
                throw new UserError(driveOperator, "google_drive.file_id_missing", e.getMessage());
            }
        }
        if(file != null) {
            try {
                this.client.files().delete(fileId).execute();
            } catch (IOException e) {
                throw new UserError(driveOperator, "google_drive.delete_error", e.getMessage());
            }
            String msg = String.format("Successfully deleted file id: %s", fileId);
            LogService.getRoot().fine(msg);
        }
    }

    /**
     * Creates a new File in Google Drive.
     *
     * @param file         the local file to upload
     * @param fileMetadata the metadata for the new file
     * @param folderId     the file ID of the folder the file should be put in. Use "root" for root folder.
     * @return new Google drive file
     * @throws IOException if the upload request fails
     */
    private File createFile(java.io.File file, File fileMetadata, String folderId) throws IOException {
        String fileContentType = URLConnection.guessContentTypeFromName(fileMetadata.getName());
        fileMetadata.setParents(Arrays.asList(folderId));
        FileContent fileContent = new FileContent(fileContentType, file);
        String msg = String.format("Guessed MIME type %s for file %s", fileContentType, file.getName());
        LogService.getRoot().fine(msg);
        File newFile = this.client.files().create(fileMetadata, fileContent)
                .setFields("id")
                .execute();
        LogService.getRoot().finer("File ID for new file in Google Drive: " + newFile.getId());
        return newFile;
    }

    /**
     * Import a file to Google Drive. The file is converted to a Google Workspace Doc.
     *
     * @param file       - The local file to upload
     * @param folderId   - The folder id to which the file is uploaded
     * @param importType - The Google Workspace Doc import type
     * @return The file id of the new import file
     * @throws UserError when the import file fails
     */
    public String importFile(Operator driveOperator, java.io.File file, String fileName, String folderId, String importType) throws UserError {
        String msg = String.format("Importing file to Google Drive: %s", fileName);
        LogService.getRoot().finer(msg);
        File fileMetadata = new File().setName(fileName);
        fileMetadata.setMimeType(importType);
        File newFile;
        try {
            newFile = createFile(file, fileMetadata, folderId);
        } catch (IOException e) {
            throw new UserError(driveOperator, "google_drive.write_connection_error", e.getMessage());
        }
        return newFile.getId();
    }

    /**
     * Upload a file to Google Drive
     *
     * @param file     - The local file to upload
     * @param folderId - The folder id to which the file is uploaded
     * @return The file id of the new upload
     * @throws UserError when the upload fails
     */
    public String uploadFile(Operator driveOperator, java.io.File file, String fileName, String folderId) throws UserError {
        String msg = String.format("Uploading file to Google Drive: %s", fileName);
        LogService.getRoot().finer(msg);
        File fileMetadata = new File().setName(fileName);
        File newFile;
        try {
            newFile = createFile(file, fileMetadata, folderId);
        } catch (IOException e) {
            throw new UserError(driveOperator, "google_drive.write_connection_error", e.getMessage());
        }
        return newFile.getId();
    }

    /**
     * Overwrite the contents of the single file that has matching file name and matching folder id.
     *
     * @param folderId     - The folder id to where the file is located
     * @param file         - The local file to upload
     * @param fileName     - The file name to match in Google Drive
     * @return The Google Drive file id, or null if no file with that name exists
     * @throws UserError if more than one file matches the name or the update fails
     */
    public String overwriteFile(Operator driveOperator, String folderId, java.io.File file, String fileName) throws UserError {
        List<File> fileList = getFileList(driveOperator, folderId);
        List<File> fileListWithFileName = fileList.stream()
                .filter(item -> item.getName().equals(fileName))
                .collect(Collectors.toList());
        if (fileListWithFileName.isEmpty()) {
            return null;
        }
        if (fileListWithFileName.size() > 1) {
            throw new UserError(driveOperator, "google_drive.overwrite_file_too_many");
        }
        File gdFile = fileListWithFileName.get(0);
        String fileId = gdFile.getId();
        String fileContentType = URLConnection.guessContentTypeFromName(fileName);

        FileContent fileContent = new FileContent(fileContentType, file);
        String msg = String.format("Guessed MIME type %s for file %s", fileContentType, file.getName());
        LogService.getRoot().fine(msg);
        try {
            this.client.files().update(fileId, null, fileContent)
                    .execute();
            msg = String.format("File is updated in Google Drive with File Id: %s", fileId);
            LogService.getRoot().finer(msg);

        } catch (IOException e) {
            throw new UserError(driveOperator, "google_drive.update_error", e.getMessage());
        }
        return fileId;
    }

    /**
     * Get a list of Google Drive File objects
     *
     * @return Google Drive list of File objects
     * @throws UserError if getting the file list runs into an error
     */
    public List<File> getFileList(Operator driveOperator, String folderId) throws UserError {
        String queryString = GoogleDriveMimeTypes.fileListQueryExclude();
        if (folderId != null) {
            queryString = queryString + String.format(" and '%s' in parents", folderId);
        }
        String msg = String.format("Google Drive File Query: %s", queryString);
        LogService.getRoot().finest(msg);
        List<File> fileList = new LinkedList<>();
        String pageToken = null;
        do {
            FileList result = null;
            try {
                result = this.client.files().list()
                        .setQ(queryString)
                        .setFields("nextPageToken, files(id, name, mimeType)")
                        .setPageToken(pageToken)
                        .execute();
            } catch (IOException e) {
                throw new UserError(driveOperator, "google_drive.download_error", e.getMessage());
            }
            msg = String.format("Page token: %s", pageToken);
            LogService.getRoot().finer(msg);
            for (File file : result.getFiles()) {
                fileList.add(file);
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        return fileList;
    }

    /**
     * Get a list of remote files and folders for browsing
     *
     * @param dir path passed in the browsed connection
     * @return list of remote files whose names end with the Google Drive file id
     * @throws UserError if getting the file list runs into an error
     */
    public List<RemoteFile> getFileAndFolderList(Operator driveOperator, String dir, boolean foldersOnly) throws UserError {
        String queryString = "";
        List<RemoteFile> remoteFileList = new ArrayList<>();
        List<File> nullParentFiles;
        List<File> notNullParentFiles;
        GoogleCredentials credentials = this.credentialProvider.acquireCredentials();
        String cred = credentials.toString();

        if (foldersOnly) {
            queryString = GoogleDriveMimeTypes.folderListQuery();
        } else {
            queryString = GoogleDriveMimeTypes.allListQueryExclude();
        }

        // at the top level, user credentials list the children of 'root',
        // other credentials list everything without a parent restriction
        if (!cred.contains("UserCredentials")) {
            if (!"/GoogleDrive".equals(dir)) {
                queryString += String.format(" and '%s' in parents", dir.substring(dir.lastIndexOf(HASH) + 1));
            }
        } else {
            if (!"/GoogleDrive".equals(dir)) {
                queryString += String.format(" and '%s' in parents", dir.substring(dir.lastIndexOf(HASH) + 1));
            } else {
                queryString += " and 'root' in parents";
            }
        }

        String msg = String.format("Google Drive File Query: %s", queryString);
        LogService.getRoot().finest(msg);
        String pageToken = null;

        do {
            FileList result = null;
            try {
                result = this.client.files().list()
                        .setQ(queryString)
                        .setFields("nextPageToken, files(id, name, mimeType, parents)")
                        .setPageToken(pageToken)
                        .execute();
            } catch (IOException e) {
                throw new UserError(driveOperator, "google_drive.get_file_and_folder_list_error", e.getMessage());
            }

            msg = String.format("Page token: %s", pageToken);
            LogService.getRoot().finer(msg);

            nullParentFiles = new ArrayList<>();
            notNullParentFiles = new ArrayList<>();
            for (File file : result.getFiles()) {
                List<String> fileParent = file.getParents();
                if (fileParent != null) {
                    notNullParentFiles.add(file);
                } else {
                    nullParentFiles.add(file);
                }
            }
            if (!nullParentFiles.isEmpty()) {
                remoteFileList.addAll(addAndUpdateRemoteFileDirectory(nullParentFiles, dir));

            } else {
                remoteFileList.addAll(addAndUpdateRemoteFileDirectory(notNullParentFiles, dir));
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        return remoteFileList;
    }

    private List<RemoteFile> addAndUpdateRemoteFileDirectory(List<File> files, String dir) {
        List<RemoteFile> remoteFileList = new ArrayList<>();
        for (File file : files) {
            RemoteFile fileToAdd = new RemoteFile(dir+"/"+file.getName() + FILE_ID_SEPARATOR + file.getId());
            fileToAdd.setDirectoryProperty(file.getMimeType().equals("application/vnd.google-apps.folder"));
            remoteFileList.add(fileToAdd);
        }
        return remoteFileList;
    }
}
