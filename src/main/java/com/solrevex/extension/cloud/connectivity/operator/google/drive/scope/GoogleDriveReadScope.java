/*
 * Describes read-only Google Drive access as a single shared GoogleService object. It supplies the
 * readonly OAuth scope URL, a display name and the internal code "R", and keeps the project ID
 * hidden. createClient builds a GoogleDriveClient only when two checks pass: the requested class
 * can hold one, and the connection lists this scope.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.drive.scope;

import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceClient;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.drive.GoogleDriveClient;
import com.solrevex.operator.UserError;

/**
 * Scope for read access to Google Drive.
 *
 */
public class GoogleDriveReadScope implements GoogleService {


	/**
	 * The instance
	 */
	public static final GoogleService INSTANCE = new GoogleDriveReadScope();

	/**
	 * The internal representation of the read scope
	 */
	public static final String GOOGLE_DRIVE_READ_SCOPE = "R";

	@Override
	public String getAccessScope() {
		return "https://www.googleapis.com/auth/drive.readonly";
	}

	@Override
	public String getAccessScopeDisplayName() {
		return "Google Drive Read";
	}

	@Override
	public String getAccessScopeInternalRepresentation(){
		return GOOGLE_DRIVE_READ_SCOPE;
	}
	
	@Override
	public boolean isProjectIDVisible() {
		return false;
	}

	@Override
	public <T extends GoogleServiceClient> T createClient(GoogleServiceConnection connection, Class<T> tClass) throws UserError {
		// isAssignableFrom passes for GoogleDriveClient or any supertype of it, such as
		// GoogleServiceClient. Asking for an unrelated client class fails here, before the
		// connection is checked.
		if (!tClass.isAssignableFrom(GoogleDriveClient.class)) {
			throw new UserError(null, "google.service_type_error",
					GoogleDriveClient.class.getName(),
					tClass.getName());
		}
		// The class does not override equals, so contains matches only this same INSTANCE object.
		if (!connection.getSupportedServices().contains(INSTANCE)) {
			throw new UserError(null, "google.service_type_error",
					INSTANCE.getAccessScopeDisplayName(),
					connection.getName());
		}

		return (T) new GoogleDriveClient(connection);
	}

}
