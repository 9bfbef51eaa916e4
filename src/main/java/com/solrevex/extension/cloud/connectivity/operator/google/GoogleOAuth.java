package com.solrevex.extension.cloud.connectivity.operator.google;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.solrevex.parameter.OAuthMechanism;
import com.solrevex.tools.I18N;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * OAuth for a Google user: the user signs in at the address {@link #startOAuth()} gives and allows the requested
 * access scopes; {@link #endOAuth(String)} exchanges the code shown for a refresh token. The token kept is the
 * refresh token followed by {@value #SCOPE_SEPARATOR} and the letters of the granted access scopes (see
 * {@link GoogleServiceRegistry}); a token without them is from before access scopes could be chosen.
 */
public class GoogleOAuth implements OAuthMechanism {

	// Google OAuth client credentials
	static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
	static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";

	private static final String SCOPE_SEPARATOR = "|";

	// after signing in, the browser is sent here with the code in its address, which the user copies
	private static final String REDIRECT_URI = "http://localhost";

	private String requestedScopes = GoogleServiceRegistry.defaultLegacyAccessScope();
	private String token;

	/**
	 * @param accessScopes
	 * 		the letters of the access scopes to request
	 */
	public void setRequestedScopes(String accessScopes) {
		this.requestedScopes = accessScopes;
	}

	@Override
	public String startOAuth() {
		List<String> scopes = GoogleServiceRegistry.servicesOf(requestedScopes).stream()
				.map(GoogleService::getAccessScope).collect(Collectors.toList());
		// offline access gives a refresh token, so the connection keeps working
		return new GoogleAuthorizationCodeRequestUrl(CLIENT_ID, REDIRECT_URI, scopes)
				.setAccessType("offline").build();
	}

	@Override
	public String endOAuth(String code) {
		// Null means success; any other return value is the error message.
		if (code == null) {
			return I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.error.oauth_dialog.empty_code.message");
		}
		try {
			GoogleTokenResponse response = new GoogleAuthorizationCodeTokenRequest(new NetHttpTransport(),
					JacksonFactory.getDefaultInstance(), getTokenServerUrl(), CLIENT_ID, CLIENT_SECRET, code,
					REDIRECT_URI).execute();
			if (response.getRefreshToken() == null) {
				return I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.error.oauth_dialog.no_refresh_token.message");
			}
			String granted = requestedScopes;
			if (response.getScope() != null) {
				// the user may have allowed fewer scopes than requested
				List<String> grantedScopes = List.of(response.getScope().split(" "));
				granted = GoogleServiceRegistry.servicesOf(requestedScopes).stream()
						.filter(s -> grantedScopes.contains(s.getAccessScope()))
						.map(GoogleService::getAccessScopeInternalRepresentation).collect(Collectors.joining());
			}
			token = response.getRefreshToken() + SCOPE_SEPARATOR + granted;
			return null;
		} catch (TokenResponseException e) {
			return e.getDetails() != null && e.getDetails().getErrorDescription() != null
					? e.getDetails().getErrorDescription() : e.getMessage();
		} catch (IOException e) {
			return e.getMessage();
		}
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public boolean isOAuth2() {
		return true;
	}

	/**
	 * @param token
	 * 		a token made by this class
	 * @return the letters of its access scopes; the legacy ones for a token without them
	 * @throws IllegalArgumentException
	 * 		if the token is empty
	 */
	public static String extractAccessScopesFromUserToken(String token) {
		if (token == null || token.isBlank()) {
			throw new IllegalArgumentException("The access token is empty.");
		}
		int index = token.lastIndexOf(SCOPE_SEPARATOR);
		return index < 0 ? GoogleServiceRegistry.defaultLegacyAccessScope() : token.substring(index + 1);
	}

	/**
	 * @param token
	 * 		a token made by this class
	 * @return its refresh token
	 */
	static String extractRefreshToken(String token) {
		int index = token.lastIndexOf(SCOPE_SEPARATOR);
		return index < 0 ? token : token.substring(0, index);
	}

	/**
	 * @return the address of Google's token server; the system property cloud_connectivity.google.token.url
	 * points it elsewhere
	 */
	static String getTokenServerUrl() {
		return System.getProperty("cloud_connectivity.google.token.url", GoogleOAuthConstants.TOKEN_SERVER_URL);
	}
}
