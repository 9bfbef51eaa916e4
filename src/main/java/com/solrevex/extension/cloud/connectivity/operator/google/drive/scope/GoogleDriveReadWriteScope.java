/*
 * Describes full read-write Google Drive access as a singleton GoogleService with the internal
 * code "W" and the unrestricted drive scope URL. It shares its client-building rules with the read
 * scope. The requested client type must accept a GoogleDriveClient, and the connection must
 * support exactly this instance. Otherwise a UserError names the mismatch.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.drive.scope;

import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceClient;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.drive.GoogleDriveClient;
import com.solrevex.operator.UserError;

/**
 * Scope for read-write access to Google Drive.
 *
 */
public class GoogleDriveReadWriteScope implements GoogleService {


	/**
	 * The instance
	 */
	public static final GoogleService INSTANCE = new GoogleDriveReadWriteScope();

	/**
	 * The internal representation of the write scope
	 */
	public static final String GOOGLE_DRIVE_WRITE_SCOPE = "W";

	@Override
	public String getAccessScope() {
		return "https://www.googleapis.com/auth/drive";
	}

	@Override
	public String getAccessScopeDisplayName() {
		return "Google Drive Read and Write";
	}

	@Override
	public String getAccessScopeInternalRepresentation() {
		return GOOGLE_DRIVE_WRITE_SCOPE;
	}

	@Override
	public boolean isProjectIDVisible() {
		return false;
	}

	@Override
	public <T extends GoogleServiceClient> T createClient(GoogleServiceConnection connection, Class<T> tClass) throws UserError {
		if (!tClass.isAssignableFrom(GoogleDriveClient.class)) {
			throw new UserError(null, "google.service_type_error",
					GoogleDriveClient.class.getName(),
					tClass.getName());
		}
		// This is an identity match against INSTANCE, so a connection granting only the read scope
		// fails here.
		if (!connection.getSupportedServices().contains(INSTANCE)) {
			throw new UserError(null, "google.service_type_error",
					INSTANCE.getAccessScopeDisplayName(),
					connection.getName());
		}
		// The unchecked cast holds because tClass is GoogleDriveClient or one of its supertypes.
		return (T) new GoogleDriveClient(connection);
	}

}
