package com.solrevex.extension.cloud.connectivity.operator.azure.gen2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.cloud.connectivity.operator.azure.AzureConnections;

import java.util.Base64;
import java.util.Map;

import localservers.azuregen2.AzureGen2Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Data Lake Gen2 connection, built by its configurator from its parameters, tested against the Gen2 stand-in. It
 * lists two file systems a page at a time, and a wrong key must fail even after the right one has listed them.
 */
@Timeout(60)
class AzureGen2ConnectionTest {

	private static final String KEY = Base64.getEncoder().encodeToString("gen2-key".getBytes());
	private static AzureGen2Server server;

	@BeforeAll
	static void startServer() throws Exception {
		server = new AzureGen2Server(0, "gen2account", KEY, 1);
		server.makeFileSystem("first");
		server.makeFileSystem("second");
		System.setProperty("cloud_connectivity.azure.gen2.url", server.getUrl());
	}

	@AfterAll
	static void stopServer() {
		System.clearProperty("cloud_connectivity.azure.gen2.url");
		server.close();
	}

	private static TestResult test(String key) {
		return AzureConnections.test(new AzureGen2ConnectionConfigurator(), Map.of("authorization_method",
				AzureGen2ConnectionConfigurator.AUTHORIZATION_METHOD_SHARED_KEY, "account_name", "gen2account", "account_key", key));
	}

	@Test
	void testActionSucceedsWithTheKeyAndFailsWithAnother() {
		TestResult result = test(KEY);
		assertEquals(TestResult.ResultType.SUCCESS, result.getType(), result.getMessage());
		assertEquals("Connection to Azure Data Lake Storage Gen2 was successful.", result.getMessage());

		result = test(Base64.getEncoder().encodeToString("wrong".getBytes()));
		assertEquals(TestResult.ResultType.FAILURE, result.getType(), result.getMessage());
		assertTrue(result.getMessage().startsWith("Connection to Azure Data Lake Storage Gen2 failed: ")
				&& result.getMessage().contains("Status code 403"), result.getMessage());
	}
}
