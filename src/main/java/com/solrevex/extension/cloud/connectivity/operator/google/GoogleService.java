package com.solrevex.extension.cloud.connectivity.operator.google;

import com.solrevex.operator.UserError;

/**
 * A Google service that a {@link GoogleServiceConnection} can give access to, named by its OAuth access scope. Each
 * service has a one letter internal representation; a connection keeps the letters of the services it may use.
 */
public interface GoogleService {

	/**
	 * @return the OAuth access scope (an address) that grants access to this service
	 */
	String getAccessScope();

	/**
	 * @return the name of the access scope shown to the user
	 */
	String getAccessScopeDisplayName();

	/**
	 * @return the letter that stands for this service in a connection's access scopes
	 */
	String getAccessScopeInternalRepresentation();

	/**
	 * @return whether the service needs the connection's project id
	 */
	default boolean isProjectIDVisible() {
		return true;
	}

	/**
	 * Creates the client of this service for the connection.
	 *
	 * @param connection
	 * 		the connection that gives the credentials
	 * @param servicePart
	 * 		the client class wanted
	 * @return the client
	 * @throws UserError
	 * 		if this service has no client of that class, or the connection does not give access to this service
	 */
	<T extends GoogleServiceClient> T createClient(GoogleServiceConnection connection, Class<T> servicePart) throws UserError;
}
