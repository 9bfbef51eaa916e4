/*
 * Runs the Blob Storage configurator's test action against Azurite, once with the account key and
 * once with another key, and compares the exact success and failure messages. Setup probes the
 * Azurite port and skips the class when nothing listens there, unless CI is set. It then points
 * the connector at Azurite through a system property, which reset clears after the class.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.cloud.connectivity.operator.azure.AzureConnections;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Blob Storage connection, built by its configurator from its parameters, tested against Azurite, which .ci/run
 * starts on 127.0.0.1:10000 (see README.md); outside CI the test is skipped where Azurite is not running.
 */
class AzureBlobConnectionTest {

	private static final String AZURITE = System.getProperty("azurite.url", "http://127.0.0.1:10000");
	/** Azurite's well-known development account */
	private static final String ACCOUNT = "devstoreaccount1";
	private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

	@BeforeAll
	static void pointAtAzurite() {
		boolean running;
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(AZURITE.substring(AZURITE.lastIndexOf(':') + 1)))) {
			running = true;
		} catch (IOException e) {
			running = false;
		}
		// With CI=true the class runs even when the probe failed, so an absent Azurite shows up as
		// a failure instead of a skip.
		assumeTrue(running || "true".equals(System.getenv("CI")), "Azurite is not running at " + AZURITE);
		System.setProperty("cloud_connectivity.azure.blobstorage.url", AZURITE);
	}

	@AfterAll
	static void reset() {
		System.clearProperty("cloud_connectivity.azure.blobstorage.url");
	}

	private static TestResult test(String key) {
		// Only account_name, account_key and endpoint are set here; every other parameter keeps
		// the default of a new connection of this type, as AzureConnections builds it.
		return AzureConnections.test(new AzureBlobstorageConnectionConfigurator(),
				Map.of("account_name", ACCOUNT, "account_key", key, "endpoint", "http"));
	}

	@Test
	void testActionSucceedsWithTheKeyAndFailsWithAnother() {
		TestResult result = test(KEY);
		assertEquals(TestResult.ResultType.SUCCESS, result.getType(), result.getMessage());
		assertEquals("Connection to Azure Blob Storage was successful.", result.getMessage());

		// The second call uses a different key, so it must fail authentication, and the server's
		// signature error is passed through after the message prefix.
		result = test("d3Jvbmcga2V5");
		assertEquals(TestResult.ResultType.FAILURE, result.getType());
		assertEquals("Connection to Azure Blob Storage failed: Server failed to authenticate the request. Make sure the "
				+ "value of the Authorization header is formed correctly including the signature.", result.getMessage());
	}
}
