package com.solrevex.extension.cloud.connectivity.operator.google;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.auth.oauth2.UserCredentials;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * A connection to Google services. Its credentials are those of a user's OAuth token, or of a service account's key;
 * the services it supports are those of the token's access scopes, or of the access scopes chosen for the service
 * account.
 */
public class GoogleServiceConnection extends ConnectionAdapter implements GoogleProjectCredentialProvider {

	/**
	 * Tests the client of every supported service; the first failure is the result.
	 */
	private final TestConfigurableAction testAction = new TestConfigurableAction() {

		@Override
		public ActionResult doWork() {
			ActionResult result = new SimpleActionResult(I18N.getGUIMessage(
					"configurable.action.google.test_connection.no_service.label"), ActionResult.Result.FAILURE);
			for (GoogleService service : getSupportedServices()) {
				try {
					result = service.createClient(GoogleServiceConnection.this, GoogleServiceClient.class).getTestAction().doWork();
				} catch (UserError e) {
					result = new SimpleActionResult(I18N.getGUIMessage(
							"configurable.action.google.test_connection.failure.label", e.getMessage()), ActionResult.Result.FAILURE);
				}
				if (result.getResult() != ActionResult.Result.SUCCESS) {
					break;
				}
			}
			return result;
		}
	};

	@Override
	public String getTypeId() {
		return GoogleServiceConnectionConfigurator.TYPE_ID;
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	private boolean usesServiceAccount() {
		return Boolean.parseBoolean(getParameter(GoogleServiceConnectionConfigurator.PARAMETER_USE_SERVICE_ACCOUNT));
	}

	/**
	 * @return the letters of the access scopes: those chosen for the service account, or those of the user's token
	 */
	public String getAccessScopes() {
		if (usesServiceAccount()) {
			String scopes = getParameter(GoogleServiceConnectionConfigurator.PARAMETER_ACCESS_SCOPES);
			return scopes == null ? GoogleServiceRegistry.defaultLegacyAccessScope() : scopes;
		}
		try {
			return GoogleOAuth.extractAccessScopesFromUserToken(getParameter(GoogleServiceConnectionConfigurator.PARAMETER_ACCESS_TOKEN));
		} catch (IllegalArgumentException e) {
			return GoogleServiceRegistry.defaultLegacyAccessScope();
		}
	}

	/**
	 * @return the registered services this connection gives access to
	 */
	public Collection<GoogleService> getSupportedServices() {
		return GoogleServiceRegistry.servicesOf(getAccessScopes());
	}

	@Override
	public String getProjectId() {
		String projectId = getParameter(GoogleServiceConnectionConfigurator.PARAMETER_PROJECT_ID);
		return projectId == null || projectId.isBlank() ? null : projectId.trim();
	}

	@Override
	public GoogleCredentials acquireCredentials() throws UserError {
		if (usesServiceAccount()) {
			String key = getParameter(GoogleServiceConnectionConfigurator.PARAMETER_PRIVATE_KEY);
			try {
				return ServiceAccountCredentials.fromStream(new ByteArrayInputStream(
						(key == null ? "" : key).getBytes(StandardCharsets.UTF_8))).createScoped(getSupportedServices()
						.stream().map(GoogleService::getAccessScope).collect(Collectors.toList()));
			} catch (IOException | IllegalArgumentException e) {
				throw new UserError(null, e, "google.private_key_invalid", e.getMessage());
			}
		}
		String token = getParameter(GoogleServiceConnectionConfigurator.PARAMETER_ACCESS_TOKEN);
		if (token == null || token.isBlank()) {
			throw new UserError(null, "google.access_token_missing", getName());
		}
		return UserCredentials.newBuilder().setClientId(GoogleOAuth.CLIENT_ID).setClientSecret(GoogleOAuth.CLIENT_SECRET)
				.setRefreshToken(GoogleOAuth.extractRefreshToken(token))
				.setTokenServerUri(URI.create(GoogleOAuth.getTokenServerUrl())).build();
	}
}
