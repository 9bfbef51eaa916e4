/*
 * Tests the S3 connection against an S3Proxy server that holds folder/a.csv in the bucket data.
 * The connection is used in two forms. One is AmazonS3Connection configured directly from a value
 * map. The other is a ConnectionInformation built from the configurator's default parameters and
 * checked with the handler's test. Both paths go through values, which points the connection at
 * the proxy with its credentials and a custom endpoint. The handler is registered once for the
 * class.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.tools.config.actions.ActionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The S3 connection, built by its configurator from its parameters, tested against S3Proxy.
 */
class AmazonS3ConnectionTest {

	private static S3ProxyFixture s3;
	/**
	 * One configurator serves as the registered handler, as the source of default parameters and
	 * as the tester.
	 */
	private static final AmazonS3ConnectionConfigurator HANDLER = new AmazonS3ConnectionConfigurator();

	@BeforeAll
	static void startServer() throws Exception {
		s3 = new S3ProxyFixture();
		s3.put("data", "folder/a.csv", "a,b\n1,2\n");
		ConnectionHandlerRegistry.getInstance().registerHandler(HANDLER);
	}

	@AfterAll
	static void stopServer() throws Exception {
		s3.close();
	}

	/**
	 * Copies every basic parameter of a new s3 connection and keeps its encrypted flag. A
	 * parameter's value is replaced whenever the map has an entry for its name.
	 */
	static ConnectionInformation connection(String endpoint, String bucket) {
		List<ConfigurationParameter> parameters = new ArrayList<>();
		Map<String, String> values = values("endpoint_url", endpoint, "bucket", bucket);
		HANDLER.createNewConnectionInformation("s3").getConfiguration().getParameters("basic").forEach(p -> {
			parameters.add(new ConfigurationParameter(p.getName(), values.getOrDefault(p.getName(), p.getValue()),
					p.isEncrypted(), true));
		});
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("s3", HANDLER.getType())
				.withKeys("basic", parameters).build()).build();
	}

	/**
	 * Starts from the proxy's credentials and endpoint with use_custom_endpoint set to true, then
	 * applies name and value pairs in order. A later pair overwrites an earlier one, so
	 * endpoint_url can be replaced. An odd number of arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static Map<String, String> values(String... more) {
		Map<String, String> values = new HashMap<>(Map.of("access_key_id", S3ProxyFixture.ACCESS_KEY, "secret_key",
				S3ProxyFixture.SECRET_KEY, "use_custom_endpoint", "true", "endpoint_url", s3.getEndpoint()));
		for (int i = 0; i < more.length; i += 2) {
			values.put(more[i], more[i + 1]);
		}
		return values;
	}

	@Test
	void testWithoutKmsKeyAfterTestWithOne() {
		AmazonS3Connection connection = new AmazonS3Connection();
		connection.configure(values("bucket", "data", "kms_key_id", "key"));
		// The first test action runs with a KMS key set and its result is not checked.
		connection.getTestAction().doWork();
		connection.configure(values("bucket", "data"));
		// After reconfiguring without kms_key_id, the test action must succeed.
		assertEquals(ActionResult.Result.SUCCESS, connection.getTestAction().doWork().getResult());
	}

	@Test
	void listingsFollowEditsAndDeletes() throws Exception {
		s3.put("other", "x", "1");
		s3.put("data", "gone/", "");
		s3.put("data", "gone/b.csv", "1");
		AmazonS3Connection connection = new AmazonS3Connection();
		connection.configure(values("bucket", "data"));
		// With a bucket configured, only that bucket is listed.
		assertEquals(1, connection.getBuckets().size());
		connection.configure(values());
		// The cache is cleared after reconfiguring, so the next listing reflects the new settings,
		// which here are both buckets.
		connection.clearCache();
		assertEquals(2, connection.getBuckets().size());

		assertEquals(1, connection.getFiles("/data/gone").size());
		// The recursive delete must also remove the folder marker gone/, which is checked in the
		// blob store directly.
		connection.deleteResourceRecursive("/data/gone");
		assertEquals(0, connection.getFiles("/data/gone").size());
		assertFalse(s3.getBlobStore().blobExists("data", "gone/"));
	}

	@Test
	void testActionSucceedsForExistingBucket() {
		// The third argument makes a failure report the handler's own message.
		TestResult result = HANDLER.test(new TestExecutionContext<>(connection(s3.getEndpoint(), "data")));
		assertEquals(TestResult.ResultType.SUCCESS, result.getType(), result.getMessage());
		assertEquals("Connection to Amazon S3 was successful.", result.getMessage());
	}

	@Test
	void testActionFailsForMissingBucket() {
		// A bucket that doesn't exist makes the test fail with a message naming that bucket.
		TestResult result = HANDLER.test(new TestExecutionContext<>(connection(s3.getEndpoint(), "nothere")));
		assertEquals(TestResult.ResultType.FAILURE, result.getType());
		assertEquals("The bucket nothere does not exist.", result.getMessage());
	}
}
