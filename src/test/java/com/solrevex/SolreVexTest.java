/*
 * An end-to-end run through the command-line entry point. A file in a local S3 proxy is read with
 * AmazonS3Reader, using a connection properties file that points at the proxy's endpoint, and the
 * result is written to a file.
 */
package com.solrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3Reader;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.S3ProxyFixture;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start's run command loads the plug-in and runs an operator with a connection file.
 */
class SolreVexTest {

	@Test
	void runReadsFileFromS3(@TempDir Path dir) throws Exception {
		try (S3ProxyFixture s3 = new S3ProxyFixture()) {
			s3.put("data", "hello.txt", "hello from s3");
			// use_custom_endpoint together with endpoint_url sends the S3 client to the local
			// proxy rather than to the public service.
			Path connection = Files.writeString(dir.resolve("s3.properties"), "type=cloud-amazon-s3\naccess_key_id="
					+ S3ProxyFixture.ACCESS_KEY + "\nsecret_key=" + S3ProxyFixture.SECRET_KEY
					+ "\nuse_custom_endpoint=true\nendpoint_url=" + s3.getEndpoint() + "\n");
			Path out = dir.resolve("out.txt");
			SolreVex.loadPlugin(null);
			// Exit code 0 means success. The "file=/data/hello.txt" argument names bucket "data"
			// and key "hello.txt", as stored above.
			assertEquals(0, SolreVex.run(new String[]{"run", AmazonS3Reader.class.getName(), "--connection",
					connection.toString(), "--out", out.toString(), "file=/data/hello.txt"}));
			assertEquals("hello from s3", Files.readString(out));
		}
	}
}
