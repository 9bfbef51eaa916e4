package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import localservers.dropbox.DropboxServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A Dropbox connection made from its configurator's parameters with a token from the OAuth code exchange, tested
 * against the Dropbox stand-in.
 */
class DropboxConnectionTest {

	private static DropboxServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = new DropboxServer(0);
		System.setProperty("cloud_connectivity.dropbox.url", server.getAddress());
	}

	@AfterAll
	static void stopServer() {
		System.clearProperty("cloud_connectivity.dropbox.url");
		server.close();
	}

	/**
	 * The code the Dropbox stand-in gives at the address the OAuth flow starts at, as the user would get it.
	 */
	public static String signIn(DropboxServer server, DropboxOAuth oauth) throws Exception {
		URI address = URI.create(oauth.startOAuth());
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.getAddress()
				+ address.getRawPath() + "?" + address.getRawQuery())).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void tokenFromCodeExchangePassesTheTestAction() throws Exception {
		DropboxOAuth oauth = new DropboxOAuth();
		String code = signIn(server, oauth);
		assertEquals("code doesn't exist or has expired", oauth.endOAuth("wrong"));
		assertNull(oauth.endOAuth(code));

		DropboxConnectionConfigurator handler = new DropboxConnectionConfigurator();
		ConnectionHandlerRegistry.getInstance().registerHandler(handler);
		ConfigurationParameter token = handler.createNewConnectionInformation("dropbox").getConfiguration()
				.getParameters("basic").get(0);
		ConnectionInformation connection = new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("dropbox",
				handler.getType()).withKeys("basic", List.of(new ConfigurationParameter(token.getName(), oauth.getToken(),
				token.isEncrypted(), true))).build()).build();
		TestResult result = handler.test(new TestExecutionContext<>(connection));
		assertEquals(TestResult.ResultType.SUCCESS, result.getType(), result.getMessage());
		assertEquals("Connection to Dropbox was successful.", result.getMessage());
	}
}
