// Stand-in for Google Cloud Storage: the JSON API routes that the Cloud Storage Java client sends for the plug-in's
// calls, in memory.
package localservers.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32C;

/**
 * Buckets of objects. Buckets are listed and created; objects are listed by prefix and delimiter (the delimited
 * parts become prefixes, i.e. folders), read (metadata or content) and uploaded in resumable sessions.
 */
class StorageRoutes {

	/** an object */
	private static final class StoredObject {
		String name;
		String contentType;
		String contentEncoding;
		byte[] content;
		long generation = System.nanoTime();
		Instant created = Instant.now();
	}

	/** an upload in progress */
	private static final class Upload {
		String bucket;
		JsonNode metadata;
		ByteArrayOutputStream content = new ByteArrayOutputStream();
	}

	private final GoogleServer server;
	private final Map<String, Instant> buckets = new TreeMap<>();
	private final Map<String, TreeMap<String, StoredObject>> objects = new HashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();

	StorageRoutes(GoogleServer server) {
		this.server = server;
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		if (!server.allowed(exchange, method.equals("GET") ? new String[]{GoogleServer.STORAGE, GoogleServer.STORAGE_READ}
				: new String[]{GoogleServer.STORAGE})) {
			return;
		}
		Map<String, String> query = GoogleServer.form(exchange.getRequestURI().getRawQuery());
		// /storage/v1/b[/bucket[/o[/object]]], with the upload and download forms
		String rawPath = exchange.getRequestURI().getRawPath();
		List<String> parts = new ArrayList<>();
		for (String part : rawPath.substring(rawPath.indexOf("/b") + 1).split("/")) {
			parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
		}
		String bucket = parts.size() > 1 ? parts.get(1) : null;
		if (bucket != null && !buckets.containsKey(bucket)) {
			GoogleServer.error(exchange, 404, "The specified bucket does not exist.");
		} else if (rawPath.startsWith("/upload/") && method.equals("PUT")) {
			receive(exchange, uploads.get(query.get("upload_id")));
		} else if (rawPath.startsWith("/upload/")) {
			Upload upload = new Upload();
			upload.bucket = bucket;
			upload.metadata = GoogleServer.JSON.readTree(GoogleServer.body(exchange));
			if (!upload.metadata.has("name")) {
				((ObjectNode) upload.metadata).put("name", query.get("name"));
			}
			String id = UUID.randomUUID().toString();
			uploads.put(id, upload);
			exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
					+ rawPath + "?uploadType=resumable&upload_id=" + id);
			GoogleServer.send(exchange, 200, "application/json", new byte[0]);
		} else if (bucket == null && method.equals("GET")) {
			ObjectNode result = GoogleServer.JSON.createObjectNode().put("kind", "storage#buckets");
			result.putArray("items");
			buckets.keySet().stream().filter(b -> b.startsWith(query.getOrDefault("prefix", "")))
					.forEach(b -> result.withArray("items").add(bucket(b)));
			json(exchange, result);
		} else if (bucket == null && method.equals("POST")) {
			String name = GoogleServer.JSON.readTree(GoogleServer.body(exchange)).path("name").asText();
			// Google Cloud Storage also rejects names that break its bucket naming rules, but this
			// stub takes any non-empty name. Any location or storage class in the body is ignored.
			if (buckets.containsKey(name) || name.isEmpty()) {
				GoogleServer.error(exchange, 409, "The bucket " + name + " cannot be created: it exists or has no name.");
				return;
			}
			buckets.put(name, Instant.now());
			objects.put(name, new TreeMap<>());
			json(exchange, bucket(name));
		} else if (parts.size() == 2 && method.equals("GET")) {
			json(exchange, bucket(bucket));
		} else if (parts.size() == 3 && method.equals("GET")) {
			list(exchange, bucket, query);
		} else if (parts.size() == 4 && method.equals("GET")) {
			StoredObject object = objects.get(bucket).get(parts.get(3));
			if (object == null) {
				GoogleServer.error(exchange, 404, "No such object: " + bucket + "/" + parts.get(3));
			} else if ("media".equals(query.get("alt"))) {
				exchange.getResponseHeaders().set("x-goog-generation", String.valueOf(object.generation));
				exchange.getResponseHeaders().set("x-goog-hash", "crc32c=" + crc32c(object.content) + ",md5=" + md5(object.content));
				// Bytes go out as stored, without a Content-Encoding header. Cloud Storage instead
				// decompresses a gzip-encoded object for a client that does not accept gzip.
				GoogleServer.send(exchange, 200, object.contentType, object.content);
			} else {
				json(exchange, resource(bucket, object));
			}
		} else {
			// Deleting objects or buckets, copying and metadata updates all end here with 400,
			// while Cloud Storage supports them.
			GoogleServer.error(exchange, 400, "Unsupported request: " + method + " " + rawPath);
		}
	}

	private void list(HttpExchange exchange, String bucket, Map<String, String> query) throws IOException {
		String prefix = query.getOrDefault("prefix", "");
		String delimiter = query.get("delimiter");
		// objects and prefixes in name order
		TreeMap<String, StoredObject> entries = new TreeMap<>();
		objects.get(bucket).tailMap(prefix).forEach((name, object) -> {
			if (!name.startsWith(prefix)) {
				return;
			}
			int index = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
			entries.put(index < 0 ? name : name.substring(0, index + delimiter.length()), index < 0 ? object : null);
		});
		List<String> names = new ArrayList<>(entries.keySet());
		int offset = Integer.parseInt(query.getOrDefault("pageToken", "0"));
		int pageSize = Integer.parseInt(query.getOrDefault("maxResults", "1000"));
		ObjectNode result = GoogleServer.JSON.createObjectNode().put("kind", "storage#objects");
		for (String name : names.subList(offset, Math.min(names.size(), offset + pageSize))) {
			if (entries.get(name) == null) {
				result.withArray("prefixes").add(name);
			} else {
				result.withArray("items").add(resource(bucket, entries.get(name)));
			}
		}
		if (offset + pageSize < names.size()) {
			result.put("nextPageToken", String.valueOf(offset + pageSize));
		}
		json(exchange, result);
	}

	/** takes the bytes of a resumable upload's request; the last one stores the object */
	private void receive(HttpExchange exchange, Upload upload) throws IOException {
		if (upload == null) {
			GoogleServer.error(exchange, 404, "No such upload session.");
			return;
		}
		upload.content.write(GoogleServer.body(exchange));
		// "bytes 0-99/100", "bytes */100", "bytes 0-99/*" or "bytes */*" (a question for the state)
		String range = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range"));
		String total = range.substring(range.indexOf('/') + 1);
		if (total.equals("*") || Long.parseLong(total) > upload.content.size()) {
			if (upload.content.size() > 0) {
				exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.content.size() - 1));
			}
			GoogleServer.send(exchange, 308, "text/plain", new byte[0]);
			return;
		}
		uploads.values().remove(upload);
		StoredObject object = new StoredObject();
		object.name = upload.metadata.path("name").asText();
		object.contentType = upload.metadata.path("contentType").asText("application/octet-stream");
		object.contentEncoding = upload.metadata.path("contentEncoding").asText(null);
		object.content = upload.content.toByteArray();
		// Preconditions such as ifGenerationMatch are not checked, so an upload always replaces
		// any object of the same name.
		objects.get(upload.bucket).put(object.name, object);
		json(exchange, resource(upload.bucket, object));
	}

	private ObjectNode bucket(String name) {
		return GoogleServer.JSON.createObjectNode().put("kind", "storage#bucket").put("id", name).put("name", name)
				.put("timeCreated", buckets.get(name).toString()).put("updated", buckets.get(name).toString())
				.put("location", "US").put("storageClass", "STANDARD").put("metageneration", "1");
	}

	private static ObjectNode resource(String bucket, StoredObject object) {
		ObjectNode node = GoogleServer.JSON.createObjectNode().put("kind", "storage#object")
				.put("id", bucket + "/" + object.name + "/" + object.generation).put("name", object.name)
				.put("bucket", bucket).put("generation", String.valueOf(object.generation)).put("metageneration", "1")
				.put("contentType", object.contentType).put("size", String.valueOf(object.content.length))
				.put("timeCreated", object.created.toString()).put("updated", object.created.toString())
				.put("md5Hash", md5(object.content)).put("crc32c", crc32c(object.content));
		if (object.contentEncoding != null) {
			node.put("contentEncoding", object.contentEncoding);
		}
		return node;
	}

	private static String md5(byte[] content) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(content));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String crc32c(byte[] content) {
		CRC32C crc = new CRC32C();
		crc.update(content);
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	private static void json(HttpExchange exchange, JsonNode body) throws IOException {
		GoogleServer.send(exchange, 200, "application/json; charset=UTF-8", GoogleServer.JSON.writeValueAsBytes(body));
	}
}
