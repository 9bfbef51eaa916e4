/*
 * Starts a local Data Lake Gen1 server with one client id and secret. It then runs the Gen1
 * configurator's test action with that secret and with a wrong one, and checks both messages.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.cloud.connectivity.operator.azure.AzureConnections;

import java.util.Map;

import localservers.azuredatalake.AzureDataLakeGen1Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Data Lake Gen1 connection, built by its configurator from its parameters, tested against the Gen1 stand-in.
 */
class AzureDataLakeConnectionTest {

	private static AzureDataLakeGen1Server server;

	@BeforeAll
	static void startServer() throws Exception {
		// The client id and secret given here are the pair the test below passes as client_id and
		// client_key.
		server = new AzureDataLakeGen1Server(0, "app", "app-secret");
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	private static TestResult test(String secret) {
		return AzureConnections.test(new AzureDataLakeConnectionConfigurator(), Map.of("account_name", "http://" + server.getAccount(),
				"token_endpoint", server.getTokenEndpoint("tenant"), "client_id", "app", "client_key", secret));
	}

	@Test
	void testActionSucceedsWithTheSecretAndFailsWithAnother() {
		TestResult result = test("app-secret");
		assertEquals(TestResult.ResultType.SUCCESS, result.getType(), result.getMessage());
		assertEquals("Connection to Azure Data Lake Storage Gen1 was successful.", result.getMessage());

		result = test("wrong");
		assertEquals(TestResult.ResultType.FAILURE, result.getType());
		// The failure first reports the info lookup of the root "/" that the test action makes,
		// then the token error; the rest of the text varies, so only the start is compared.
		assertTrue(result.getMessage().startsWith("Connection to Azure Data Lake Storage Gen1 failed: Error getting info for file /\n"
				+ "Error fetching access token"), result.getMessage());
	}
}
