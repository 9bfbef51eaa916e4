package com.solrevex.extension.cloud.connectivity.operator.google;

import com.google.auth.oauth2.GoogleCredentials;
import com.solrevex.operator.UserError;

/**
 * Gives the Google Cloud project and the credentials that the Google clients work with.
 */
public interface GoogleProjectCredentialProvider {

	/**
	 * @return the Google Cloud project id, or {@code null} if none is set
	 */
	String getProjectId();

	/**
	 * @return the credentials, scoped to the services they may be used for
	 * @throws UserError
	 * 		if the credentials cannot be made
	 */
	GoogleCredentials acquireCredentials() throws UserError;
}
