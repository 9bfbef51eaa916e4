/*
 * Starts an S3Proxy server over a jclouds in-memory blob store and waits until it reports STARTED,
 * so tests reach it at getEndpoint and sign with ACCESS_KEY and SECRET_KEY using AWS V2 or V4. put
 * writes objects straight into the backing store without going through the proxy, and close stops
 * the server before closing the store.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import java.net.URI;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * S3Proxy with a transient (in-memory) store on 127.0.0.1, for the tests.
 */
public final class S3ProxyFixture implements AutoCloseable {

	public static final String ACCESS_KEY = "local-access-key";
	public static final String SECRET_KEY = "local-secret-key";

	private final BlobStoreContext context;
	private final S3Proxy proxy;

	public S3ProxyFixture() throws Exception {
		context = ContextBuilder.newBuilder("transient").credentials("identity", "credential")
				.build(BlobStoreContext.class);
		// Port 0 lets the socket bind any free port, so getEndpoint must read the bound port back
		// from the proxy and is only useful after start.
		proxy = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY).build();
		proxy.start();
		// start can return before the server reports STARTED, so this polls every 10 ms with no
		// upper bound on the wait.
		while (!"STARTED".equals(proxy.getState())) {
			Thread.sleep(10);
		}
	}

	public String getEndpoint() {
		return "http://127.0.0.1:" + proxy.getPort();
	}

	public BlobStore getBlobStore() {
		return context.getBlobStore();
	}

	public void put(String bucket, String name, String content) {
		// The bucket is created before each write so putBlob has a container to write into;
		// getBytes encodes the content with the platform default charset.
		getBlobStore().createContainerInLocation(null, bucket);
		getBlobStore().putBlob(bucket, getBlobStore().blobBuilder(name).payload(content.getBytes()).build());
	}

	@Override
	public void close() throws Exception {
		proxy.stop();
		context.close();
	}
}
