/*
 * Runs the Dropbox OAuth 2 code flow that fills the token parameter. startOAuth builds a
 * DbxWebAuth from the app credentials and the shared request config, then returns the
 * authorization URL for a no-redirect flow. endOAuth must follow it, because it uses the stored
 * webAuth to exchange the pasted code. getToken returns a token only after a successful exchange.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.parameter.OAuthMechanism;
import com.solrevex.tools.I18N;

import java.io.IOException;

public class DropboxOAuth implements OAuthMechanism {

	// Dropbox app credentials
	private final String appKey = "YOUR_DROPBOX_APP_KEY";
	private final String appSecretKey = "YOUR_DROPBOX_APP_SECRET";

	private String accessToken;
	private DbxWebAuth webAuth;

	@Override
	public String startOAuth() {
		DbxAppInfo appInfo = new DbxAppInfo(appKey, appSecretKey);

		DbxRequestConfig config = DropboxConnection.createConfig();
		webAuth = new DbxWebAuth(config, appInfo);

		DbxWebAuth.Request noRedirectRequest = DbxWebAuth.newRequestBuilder()
														 .withNoRedirect()
														 .build();

		return webAuth.authorize(noRedirectRequest);
	}

	@Override
	public String endOAuth(String code) {
		if (code != null) {
			try {
				DbxAuthFinish finish = webAuth.finishFromCode(code);
				accessToken = finish.getAccessToken();
				// A null return means success; any non-null return is an error message.
				return null;
			} catch (DbxException e) {
				String errorMessage = e.getMessage();

				ObjectMapper mapper = new ObjectMapper();
				try {
					// A Dropbox error message may be a JSON body. If it parses and has an
					// error_description field, that text replaces the raw message.
					JsonNode tree = mapper.readTree(errorMessage);
					JsonNode errorDescription = tree.get("error_description");
					if (errorDescription != null) {
						errorMessage = errorDescription.asText();
					}
				} catch (IOException ignore) {
					// message is not JSON, keep it as it is
				}
				return errorMessage;
			}
		} else {
			// A null code skips the exchange and returns a localized message instead.
			return I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.error.oauth_dialog.empty_code.message");
		}
	}

	@Override
	public String getToken() {
		return accessToken;
	}

	@Override
	public boolean isOAuth2() {
		return true;
	}

}
