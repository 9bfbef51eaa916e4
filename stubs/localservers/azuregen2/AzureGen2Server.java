// Stand-in for Azure Data Lake Storage Gen2: the dfs routes (list paths, create, append, flush, delete) and the
// blob routes (list file systems, download) that the azure-storage-file-datalake SDK sends, with Shared Key
// signatures checked, over http on 127.0.0.1, with the files held in memory. Written from the SDK's requests, for
// local runs and tests.
package localservers.azuregen2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An in-memory Gen2 account (hierarchical namespace) reached path-style at http://127.0.0.1:&lt;port&gt;/&lt;account&gt;,
 * with file systems that are made by {@link #put}. Every request must carry a Shared Key signature made with the
 * account's key. Listings are cut into pages of at most the given size, continued by a marker or continuation token.
 */
public class AzureGen2Server implements AutoCloseable {

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

	private static final class Entry {
		final boolean directory;
		byte[] data = new byte[0];
		long modified = System.currentTimeMillis();

		Entry(boolean directory) {
			this.directory = directory;
		}

		String etag() {
			return "\"0x" + Long.toHexString(modified) + Integer.toHexString(data.length) + "\"";
		}
	}

	private final HttpServer server;
	private final String account;
	private final byte[] key;
	private final int pageSize;
	/** file system name -> (path inside it -> entry) */
	private final TreeMap<String, TreeMap<String, Entry>> fileSystems = new TreeMap<>();
	private final Map<String, Long> fileSystemCreated = new TreeMap<>();

	/**
	 * Starts the server on 127.0.0.1.
	 *
	 * @param port
	 * 		the port, 0 for any free one
	 * @param account
	 * 		the account name
	 * @param base64Key
	 * 		the account key, base64
	 * @param pageSize
	 * 		the largest page of a listing
	 */
	public AzureGen2Server(int port, String account, String base64Key, int pageSize) throws IOException {
		this.account = account;
		this.key = Base64.getDecoder().decode(base64Key);
		this.pageSize = pageSize;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			} catch (RuntimeException e) {
				error(exchange, 500, "InternalError", String.valueOf(e));
			}
		});
		server.start();
	}

	/** @return the service address, without the account: http://127.0.0.1:&lt;port&gt; */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Stores a file, making its file system and folders. */
	public synchronized void put(String fileSystem, String path, String content) {
		makeFileSystem(fileSystem);
		makeParents(fileSystems.get(fileSystem), path);
		Entry file = new Entry(false);
		file.data = content.getBytes(StandardCharsets.UTF_8);
		fileSystems.get(fileSystem).put(path, file);
	}

	/** Makes an empty file system, if there is none of that name. */
	public synchronized void makeFileSystem(String fileSystem) {
		fileSystems.putIfAbsent(fileSystem, new TreeMap<>());
		fileSystemCreated.putIfAbsent(fileSystem, System.currentTimeMillis());
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String rawPath = exchange.getRequestURI().getRawPath();
		Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!signatureValid(exchange, rawPath, query)) {
			error(exchange, 403, "AuthenticationFailed",
					"Server failed to authenticate the request. Make sure the value of the Authorization header is formed correctly including the signature.");
			return;
		}
		List<String> segments = Arrays.stream(rawPath.split("/")).filter(s -> !s.isEmpty())
				.map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).collect(Collectors.toList());
		if (segments.isEmpty() || !account.equals(segments.get(0))) {
			error(exchange, 400, "InvalidUri", "The account is not known here.");
			return;
		}
		String method = exchange.getRequestMethod();
		if (segments.size() == 1) {
			if ("GET".equals(method) && "list".equals(first(query, "comp"))) {
				listFileSystems(exchange, query);
			} else {
				error(exchange, 400, "UnsupportedRequest", "Unsupported account request.");
			}
			return;
		}
		TreeMap<String, Entry> fileSystem = fileSystems.get(segments.get(1));
		if (fileSystem == null) {
			error(exchange, 404, "FilesystemNotFound", "The specified filesystem does not exist.");
			return;
		}
		String path = String.join("/", segments.subList(2, segments.size()));
		Entry entry = fileSystem.get(path);
		String resource = first(query, "resource");
		String action = first(query, "action");
		if ("GET".equals(method) && "filesystem".equals(resource)) {
			listPaths(exchange, fileSystem, query);
		} else if (("GET".equals(method) || "HEAD".equals(method)) && resource == null && !path.isEmpty()) {
			download(exchange, entry, "HEAD".equals(method));
		} else if ("PUT".equals(method) && ("file".equals(resource) || "directory".equals(resource))) {
			if (entry != null && "*".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
				error(exchange, 409, "PathAlreadyExists", "The specified path already exists.");
				return;
			}
			makeParents(fileSystem, path);
			entry = new Entry("directory".equals(resource));
			fileSystem.put(path, entry);
			send(exchange, 201, entry, new byte[0]);
		} else if ("PATCH".equals(method) && ("append".equals(action) || "flush".equals(action))) {
			write(exchange, entry, action, query, body);
		} else if ("DELETE".equals(method) && !path.isEmpty()) {
			delete(exchange, fileSystem, path, entry, "true".equals(first(query, "recursive")));
		} else {
			error(exchange, 400, "UnsupportedRequest", "Unsupported request " + method + " " + rawPath);
		}
	}

	private void listFileSystems(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
		int max = Math.min(pageSize, Integer.parseInt(firstOr(query, "maxresults", String.valueOf(pageSize))));
		String marker = firstOr(query, "marker", "");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults ServiceEndpoint=\"")
				.append(getUrl()).append("/").append(account).append("/\"><Containers>");
		// A prefix parameter is ignored, so every file system from the marker on is listed, where
		// the service lists only names that start with the prefix.
		List<String> names = fileSystems.keySet().stream().filter(n -> n.compareTo(marker) >= 0).collect(Collectors.toList());
		for (String name : names.subList(0, Math.min(max, names.size()))) {
			// Each file system gets the fixed ETag 0x1 here, where the service gives each its own.
			xml.append("<Container><Name>").append(name).append("</Name><Properties><Last-Modified>")
					.append(HTTP_DATE.format(Instant.ofEpochMilli(fileSystemCreated.get(name))))
					.append("</Last-Modified><Etag>\"0x1\"</Etag></Properties></Container>");
		}
		xml.append("</Containers><NextMarker>").append(names.size() > max ? names.get(max) : "").append("</NextMarker></EnumerationResults>");
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		send(exchange, 200, null, xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void listPaths(HttpExchange exchange, TreeMap<String, Entry> fileSystem, Map<String, List<String>> query) throws IOException {
		String directory = firstOr(query, "directory", "");
		directory = directory.endsWith("/") ? directory.substring(0, directory.length() - 1) : directory;
		Entry dir = fileSystem.get(directory);
		if (!directory.isEmpty() && (dir == null || !dir.directory)) {
			error(exchange, 404, "PathNotFound", "The specified path does not exist.");
			return;
		}
		boolean recursive = "true".equals(first(query, "recursive"));
		int max = Math.min(pageSize, Integer.parseInt(firstOr(query, "maxResults", String.valueOf(pageSize))));
		String after = firstOr(query, "continuation", "");
		String prefix = directory.isEmpty() ? "" : directory + "/";
		List<String> names = new ArrayList<>();
		for (String name : fileSystem.tailMap(prefix, false).keySet()) {
			if (!name.startsWith(prefix)) {
				break;
			}
			if ((recursive || !name.substring(prefix.length()).contains("/")) && name.compareTo(after) >= 0) {
				names.add(name);
			}
		}
		StringBuilder json = new StringBuilder("{\"paths\":[");
		for (int i = 0; i < Math.min(max, names.size()); i++) {
			Entry entry = fileSystem.get(names.get(i));
			// Owner, group and permissions are fixed values here, where the service reports each
			// path's own.
			json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(names.get(i)).append("\",")
					.append(entry.directory ? "\"isDirectory\":\"true\"," : "").append("\"contentLength\":\"").append(entry.data.length)
					.append("\",\"lastModified\":\"").append(HTTP_DATE.format(Instant.ofEpochMilli(entry.modified)))
					.append("\",\"etag\":\"").append(entry.etag().replace("\"", "")).append("\",\"owner\":\"$superuser\",")
					.append("\"group\":\"$superuser\",\"permissions\":\"rw-r-----\"}");
		}
		if (names.size() > max) {
			exchange.getResponseHeaders().set("x-ms-continuation", names.get(max));
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		send(exchange, 200, null, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}

	private void download(HttpExchange exchange, Entry entry, boolean head) throws IOException {
		if (entry == null || entry.directory) {
			error(exchange, 404, "BlobNotFound", "The specified blob does not exist.");
			return;
		}
		String range = exchange.getRequestHeaders().getFirst("x-ms-range");
		range = range != null ? range : exchange.getRequestHeaders().getFirst("Range");
		exchange.getResponseHeaders().set("x-ms-blob-type", "BlockBlob");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (range == null || head) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(entry.data.length));
			send(exchange, 200, entry, head ? new byte[0] : entry.data);
			return;
		}
		String[] bounds = range.substring(range.indexOf('=') + 1).split("-");
		int start = Integer.parseInt(bounds[0]);
		if (start >= entry.data.length) {
			error(exchange, 416, "InvalidRange", "The range specified is invalid for the current size of the resource.");
			return;
		}
		int end = bounds.length > 1 && !bounds[1].isEmpty() ? Math.min(Integer.parseInt(bounds[1]), entry.data.length - 1) : entry.data.length - 1;
		exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + entry.data.length);
		send(exchange, 206, entry, Arrays.copyOfRange(entry.data, start, end + 1));
	}

	private void write(HttpExchange exchange, Entry entry, String action, Map<String, List<String>> query, byte[] body) throws IOException {
		if (entry == null || entry.directory) {
			error(exchange, 404, "PathNotFound", "The specified path does not exist.");
			return;
		}
		long position = Long.parseLong(firstOr(query, "position", "0"));
		if ("append".equals(action)) {
			if (position != entry.data.length) {
				error(exchange, 400, "InvalidFlushPosition", "The uploaded data is not contiguous.");
				return;
			}
			// held as written; the flush below makes it the file's content
			byte[] joined = Arrays.copyOf(entry.data, entry.data.length + body.length);
			// Unlike the service, which keeps appended bytes uncommitted until a flush, they join
			// entry.data at once, so a download or listing sees them before any flush, and the
			// flush only checks the length and sets the time.
			System.arraycopy(body, 0, joined, entry.data.length, body.length);
			entry.data = joined;
			send(exchange, 202, null, new byte[0]);
			return;
		}
		if (position != entry.data.length) {
			error(exchange, 400, "InvalidFlushPosition", "The position does not match the length of the uploaded data.");
			return;
		}
		entry.modified = System.currentTimeMillis();
		send(exchange, 200, entry, new byte[0]);
	}

	private void delete(HttpExchange exchange, TreeMap<String, Entry> fileSystem, String path, Entry entry, boolean recursive) throws IOException {
		if (entry == null) {
			error(exchange, 404, "PathNotFound", "The specified path does not exist.");
			return;
		}
		String prefix = path + "/";
		boolean hasChildren = fileSystem.tailMap(prefix, false).keySet().stream().findFirst().filter(k -> k.startsWith(prefix)).isPresent();
		if (hasChildren && !recursive) {
			error(exchange, 409, "DirectoryNotEmpty", "The recursive query parameter value must be true to delete a non-empty directory.");
			return;
		}
		fileSystem.keySet().removeIf(k -> k.equals(path) || k.startsWith(prefix));
		send(exchange, 200, null, new byte[0]);
	}

	private static void makeParents(TreeMap<String, Entry> fileSystem, String path) {
		for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1)) {
			fileSystem.putIfAbsent(path.substring(0, i), new Entry(true));
		}
	}

	/**
	 * Checks the Shared Key signature the way the service does: HMAC-SHA256 with the account key over the verb, the
	 * standard headers, the x-ms- headers and the resource with its query.
	 */
	private boolean signatureValid(HttpExchange exchange, String rawPath, Map<String, List<String>> query) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// Only the SharedKey scheme passes; a SAS token or an OAuth bearer token, which the
		// service also accepts, gets 403 here. No request time is checked either, where the
		// service refuses a request with no Date or x-ms-date header, or one too far from its
		// clock.
		if (authorization == null || !authorization.startsWith("SharedKey " + account + ":")) {
			return false;
		}
		StringBuilder toSign = new StringBuilder(exchange.getRequestMethod()).append('\n');
		for (String header : new String[]{"Content-Encoding", "Content-Language", "Content-Length", "Content-MD5",
				"Content-Type", "Date", "If-Modified-Since", "If-Match", "If-None-Match", "If-Unmodified-Since", "Range"}) {
			String value = exchange.getRequestHeaders().getFirst(header);
			toSign.append(value == null || "Content-Length".equals(header) && "0".equals(value) ? "" : value).append('\n');
		}
		new TreeMap<>(exchange.getRequestHeaders().entrySet().stream()
				.filter(h -> h.getKey().toLowerCase().startsWith("x-ms-"))
				.collect(Collectors.toMap(h -> h.getKey().toLowerCase(), h -> String.join(",", h.getValue()).trim())))
				.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
		toSign.append('/').append(account).append(rawPath.isEmpty() ? "/" : rawPath);
		new TreeMap<>(query).forEach((name, values) -> toSign.append('\n').append(name.toLowerCase()).append(':')
				.append(values.stream().sorted().collect(Collectors.joining(","))));
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
			return authorization.equals("SharedKey " + account + ":" + signature);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	private static Map<String, List<String>> parse(String query) {
		Map<String, List<String>> result = new TreeMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				result.computeIfAbsent(name, k -> new ArrayList<>())
						.add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static String first(Map<String, List<String>> query, String name) {
		List<String> values = query.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static String firstOr(Map<String, List<String>> query, String name, String fallback) {
		String value = first(query, name);
		return value == null ? fallback : value;
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		exchange.getResponseHeaders().set("x-ms-error-code", code);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		// Errors always carry a JSON body here, on the blob routes too (file system listing,
		// download), where the service answers those routes in XML; the x-ms-error-code header
		// carries the code either way.
		send(exchange, status, null, ("{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, Entry entry, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("x-ms-request-id", UUID.randomUUID().toString());
		// The version sent back is fixed, whatever x-ms-version the request named, while the
		// service answers with the version it ran the request under.
		exchange.getResponseHeaders().set("x-ms-version", "2021-10-04");
		if (entry != null) {
			exchange.getResponseHeaders().set("ETag", entry.etag());
			exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(entry.modified)));
		}
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/**
	 * Runs the server until it is stopped.
	 *
	 * @param args
	 * 		port (default 0), account (default "account"), base64 key (default of "key"), page size (default 5000),
	 * 		then the names of the file systems to make
	 */
	public static void main(String[] args) throws IOException {
		AzureGen2Server server = new AzureGen2Server(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : "account", args.length > 2 ? args[2] : Base64.getEncoder().encodeToString("key".getBytes()),
				args.length > 3 ? Integer.parseInt(args[3]) : 5000);
		for (int i = 4; i < args.length; i++) {
			server.makeFileSystem(args[i]);
		}
		System.out.println("Data Lake Gen2 stand-in: " + server.getUrl() + "/" + (args.length > 1 ? args[1] : "account"));
	}
}
