package com.solrevex.extension.cloud.connectivity.operator.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.cloud.connectivity.operator.google.drive.scope.GoogleDriveReadScope;
import com.solrevex.extension.cloud.connectivity.operator.google.drive.scope.GoogleDriveReadWriteScope;
import com.solrevex.extension.cloud.connectivity.operator.google.storage.GoogleStorageService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import localservers.google.GoogleServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Google connections made by the configurator, with a user's token or a service account's key, whose test action
 * reaches Google Cloud Storage and Google Drive on the Google stand-in.
 */
public class GoogleServiceConnectionTest {

	private static final GoogleServiceConnectionConfigurator HANDLER = new GoogleServiceConnectionConfigurator();
	private static GoogleServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = startGoogle();
		ConnectionHandlerRegistry.getInstance().registerHandler(HANDLER);
	}

	/**
	 * Starts the Google stand-in, points the plug-in at it and registers the Google services.
	 */
	public static GoogleServer startGoogle() throws Exception {
		GoogleServer google = new GoogleServer(0);
		google.settings().forEach(System::setProperty);
		GoogleServiceRegistry.registerService(GoogleStorageService.INSTANCE);
		GoogleServiceRegistry.registerService(GoogleDriveReadScope.INSTANCE);
		GoogleServiceRegistry.registerService(GoogleDriveReadWriteScope.INSTANCE);
		return google;
	}

	/**
	 * The code the Google stand-in gives for the sign-in address: where Google would send the browser with it.
	 */
	public static String signIn(GoogleServer google, String address) throws Exception {
		URI uri = URI.create(address);
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(google.getAddress() + uri.getRawPath()
				+ "?" + uri.getRawQuery())).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * Writes a connection file with the token a user gets at the Google stand-in for the access scopes (letters).
	 */
	public static Path connectionFile(GoogleServer google, Path dir, String scopes) throws Exception {
		GoogleOAuth oauth = new GoogleOAuth();
		oauth.setRequestedScopes(scopes);
		assertNull(oauth.endOAuth(signIn(google, oauth.startOAuth())));
		return Files.writeString(dir.resolve("google-" + scopes + ".properties"), "type="
				+ GoogleServiceConnectionConfigurator.TYPE_ID + "\nproject_id=local\naccess_token=" + oauth.getToken() + "\n");
	}

	@AfterAll
	static void stopServer() {
		server.settings().keySet().forEach(System::clearProperty);
		server.close();
	}

	private static TestResult test(Map<String, String> values) {
		List<ConfigurationParameter> parameters = new ArrayList<>();
		HANDLER.createNewConnectionInformation("google").getConfiguration().getParameters("basic").forEach(p ->
				parameters.add(new ConfigurationParameter(p.getName(), values.getOrDefault(p.getName(), p.getValue()),
						p.isEncrypted(), true)));
		ConnectionInformation connection = new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("google",
				HANDLER.getType()).withKeys("basic", parameters).build()).build();
		return HANDLER.test(new TestExecutionContext<>(connection));
	}

	@Test
	void userTokenReachesStorageAndDrive() throws Exception {
		GoogleOAuth oauth = new GoogleOAuth();
		oauth.setRequestedScopes("SW");
		assertNull(oauth.endOAuth(signIn(server, oauth.startOAuth())));
		assertEquals("SW", GoogleOAuth.extractAccessScopesFromUserToken(oauth.getToken()));

		TestResult result = test(Map.of("project_id", "local", "access_token", oauth.getToken()));
		assertEquals(TestResult.ResultType.SUCCESS, result.getType(), result.getMessage());
		assertEquals("Connection to Google was successful.", result.getMessage());
	}

	@Test
	void serviceAccountKeyReachesStorageAndDrive() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String privateKey = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
				generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
		String key = new ObjectMapper().createObjectNode().put("type", "service_account").put("project_id", "local")
				.put("private_key_id", "1").put("private_key", privateKey).put("client_email", "robot@local.example")
				.put("client_id", "1").put("token_uri", server.getAddress() + "/token").toString();

		TestResult result = test(Map.of("use_service_account", "true", "private_key_file_content", key,
				"access_scopes", "SR"));
		assertEquals(TestResult.ResultType.SUCCESS, result.getType(), result.getMessage());
		assertEquals("Connection to Google was successful.", result.getMessage());
	}
}
