package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.solrevex.SolreVexVersion;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Caches the root listing and the most recently listed non-root folder; client replacement and the
 * cache fields are guarded by LOCK.
 */
public class DropboxConnection extends ConnectionAdapter{

	public static final String DROPBOX_FOLDER_NAME = "/Dropbox";
	public static final String DROPBOX_FILE_SEPARATOR = "/";

	private DbxClientV2 client;

	private List<RemoteFile> listOfFirstLevelFiles;
	private List<RemoteFile> listOfLastFiles;
	private String lastFolderName;

	private final Object LOCK = new Object();
	private TestConfigurableAction testAction = new TestConfigurableAction() {

		@Override
		public ActionResult doWork() {
			ActionResult.Result result = null;
			String message = null;
			String accessToken = DropboxConnection.this.getParameter(DropboxConnectionConfigurator.PARAMETER_ACCESS_TOKEN);
			if (accessToken != null && !accessToken.isEmpty()) {
				try {
					DropboxConnection.this.createClient();
					result = ActionResult.Result.SUCCESS;
					message = I18N.getGUIMessage(
							"configurable.action.dropbox.test_connection.success" + ".label");
				} catch (DbxException e) {
					result = ActionResult.Result.FAILURE;
					message = I18N.getGUIMessage(
							"configurable.action.dropbox.test_connection.failure" + ".label", e.getMessage());
				}
			} else {
				result = ActionResult.Result.FAILURE;
				message = I18N.getGUIMessage(
						"configurable.action.dropbox.test_connection" +
								".empty_access_token.failure.label");
			}

			return new SimpleActionResult(message, result);
		}
	};


	@Override
	public void cleanUp(){
		clearCache();
	}

	/**
	 * Removes the cache of this connection.
	 */
	public void clearCache() {
		if (isConnected()) {
			synchronized (LOCK) {
				this.listOfFirstLevelFiles = null;
				this.lastFolderName = null;
				this.listOfLastFiles = null;
			}
		}
	}

	/**
	 * @return whether this connection is ready and a DbxClientV2 exists.
	 */
	public boolean isConnected() {
		return client != null;
	}


	/**
	 * Creates and returns a new DbxClientV2. The same instance will be returned when calling
	 * {@link #getClientInstance()}.
	 *
	 * @return the newly created client
	 * @throws DbxException
	 * 		when something with the access token went wrong
	 */
	public DbxClientV2 createClient() throws DbxException {
		synchronized (LOCK) {
			// check whether the token works
			final DbxRequestConfig config = createConfig();
			final DbxClientV2 tmpClient =
					new DbxClientV2(config, getParameter(DropboxConnectionConfigurator.PARAMETER_ACCESS_TOKEN));
			tmpClient.users().getCurrentAccount();
			// ok we are still alive
			client = tmpClient;
		}
		return client;
	}

	public DbxClientV2 getClientInstance() {
		return client;
	}

	/**
	 * Creates the Dropbox request configuration. Uses the version number of this SolreVex
	 * installation.
	 *
	 * @return the created config
	 */
	public static DbxRequestConfig createConfig() {
		SolreVexVersion version = new SolreVexVersion();
		DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("SolreVex/" + version.getLongVersion()).withUserLocaleFrom(Locale.getDefault());
		// The system property cloud_connectivity.dropbox.url (e.g. http://127.0.0.1:8080) sends every request there
		// instead of to Dropbox's hosts, keeping the path.
		String address = System.getProperty("cloud_connectivity.dropbox.url");
		if (address != null) {
			builder.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
				@Override
				protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException {
					return super.prepRequest(address + url.substring(url.indexOf('/', url.indexOf("//") + 2)), headers, streaming);
				}
			});
		}
		return builder.build();
	}


	@Override
	public String getTypeId() {
		return DropboxConnectionConfigurator.TYPE_ID;
	}

	/**
	 * Gets the contents for the directory specified by given path. If path is
	 * the empty string, the contents of root directory are retrieved.
	 *
	 * @param path
	 * 		the directory path
	 * @return List of entries which have the specified directory
	 * @throws DbxException
	 * 		if something with the connection is wrong
	 */
	public List<RemoteFile> getFiles(String path) throws DbxException {
		if (path == null) {
			throw new IllegalArgumentException("Path must not be null!");
		}

		synchronized (LOCK) {
			if (client == null) {
				return Collections.emptyList();
			}
			path = path.trim();
			// After trimming, "/" means the root, which is listed with the empty path.
			if (DROPBOX_FILE_SEPARATOR.equals(path)) {
				path = "";
			}
			if (path.isEmpty() && listOfFirstLevelFiles != null) {
				// perform caching
				return listOfFirstLevelFiles;
			} else if (path.equals(lastFolderName) && (listOfLastFiles != null)) {
				return listOfLastFiles;
			}
			final List<RemoteFile> files = new LinkedList<>();
			ListFolderResult result = client.files().listFolder(path);
			if (result != null) {
				// Pages through the listing by cursor until no more entries are reported.
				while (true) {
					for (Metadata metaData : result.getEntries()) {
						if (metaData instanceof DeletedMetadata) {
							// don't show deleted ones
							continue;
						}
						// Paths get the "/Dropbox" prefix, e.g. "/Docs/a.txt" becomes
						// "/Dropbox/Docs/a.txt", matching the view's root directory.
						RemoteFile fileToAdd = new RemoteFile(
								DROPBOX_FOLDER_NAME +
										metaData.getPathDisplay());
						if (metaData instanceof FileMetadata) {
							fileToAdd.setDirectoryProperty(false);
							fileToAdd.setLastModified(((FileMetadata) metaData).getServerModified().getTime());
							fileToAdd.setSizeInBytes(((FileMetadata) metaData).getSize());
						} else {
							fileToAdd.setDirectoryProperty(true);
						}
						files.add(fileToAdd);
					}
					if (!result.getHasMore()) {
						break;
					}
					result =
							client.files().listFolderContinue(result.getCursor());
				}
			}
			if (path.isEmpty()) {
				listOfFirstLevelFiles = files;
			} else {
				lastFolderName = path;
				listOfLastFiles = files;
			}

			return files;
		}
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}
}
