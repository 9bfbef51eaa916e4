// Stand-in for Azure Data Lake Storage Gen1 and its Azure AD token endpoint: the WebHDFS routes and the
// client-credentials token request that the azure-data-lake-store-sdk sends, over http on 127.0.0.1, with the
// files held in memory. Written from the SDK's requests, for local runs and tests.
package localservers.azuredatalake;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory Data Lake Gen1 account reached with one application's credentials. POST /&lt;tenant&gt;/oauth2/token
 * gives a bearer token for the right client id and secret; /webhdfs/v1/&lt;path&gt;?op=... answers GETFILESTATUS,
 * LISTSTATUS, OPEN, CREATE, APPEND, MKDIRS and DELETE with a valid token. The account address is
 * 127.0.0.1:&lt;port&gt; and the token endpoint http://127.0.0.1:&lt;port&gt;/&lt;tenant&gt;/oauth2/token.
 */
public class AzureDataLakeGen1Server implements AutoCloseable {

	private static final String PREFIX = "/webhdfs/v1";

	private static final class Entry {
		final boolean directory;
		byte[] data = new byte[0];
		long modified = System.currentTimeMillis();

		Entry(boolean directory) {
			this.directory = directory;
		}
	}

	private final HttpServer server;
	private final String clientId;
	private final String clientSecret;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final TreeMap<String, Entry> entries = new TreeMap<>();

	/**
	 * Starts the server on 127.0.0.1.
	 *
	 * @param port
	 * 		the port, 0 for any free one
	 * @param clientId
	 * 		the client id of the application that may sign in
	 * @param clientSecret
	 * 		its secret
	 */
	public AzureDataLakeGen1Server(int port, String clientId, String clientSecret) throws IOException {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		entries.put("/", new Entry(true));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 500, json("RuntimeException", String.valueOf(e.getMessage())));
			}
		});
		server.start();
	}

	/** @return the account address: 127.0.0.1:&lt;port&gt; */
	public String getAccount() {
		return "127.0.0.1:" + getPort();
	}

	/** @return the token endpoint of a tenant */
	public String getTokenEndpoint(String tenant) {
		return "http://127.0.0.1:" + getPort() + "/" + tenant + "/oauth2/token";
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stores a file, making its folders. */
	public synchronized void put(String path, String content) {
		makeParents(path);
		Entry file = new Entry(false);
		file.data = content.getBytes(StandardCharsets.UTF_8);
		entries.put(path, file);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		// Any path ending in /oauth2/token is answered here, so the tenant segment is ignored and
		// one token serves every tenant. Azure AD, by contrast, issues tokens per tenant.
		if (path.endsWith("/oauth2/token") && "POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!"client_credentials".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))
					|| !clientSecret.equals(form.get("client_secret"))) {
				send(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"The client id or secret is not valid.\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			// Tokens stay valid until the server stops, even past the stated expires_in of 3599
			// seconds, unlike Azure AD tokens, which expire.
			tokens.add(token);
			send(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":\"3599\",\"access_token\":\"" + token + "\"}");
			return;
		}
		if (!path.startsWith(PREFIX)) {
			send(exchange, 404, json("FileNotFoundException", "No such route: " + path));
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
			send(exchange, 401, json("AuthenticationFailed", "The access token is missing or not valid."));
			return;
		}
		String file = path.substring(PREFIX.length());
		file = file.length() > 1 && file.endsWith("/") ? file.substring(0, file.length() - 1) : file.isEmpty() ? "/" : file;
		String op = String.valueOf(query.get("op")).toUpperCase();
		synchronized (this) {
			Entry entry = entries.get(file);
			switch (op) {
				case "GETFILESTATUS":
					if (entry == null) {
						notFound(exchange, file);
					} else {
						send(exchange, 200, "{\"FileStatus\":" + status("", entry) + "}");
					}
					break;
				case "LISTSTATUS":
					list(exchange, file, entry, query);
					break;
				case "OPEN":
					if (entry == null || entry.directory) {
						notFound(exchange, file);
						break;
					}
					int offset = (int) Math.min(Long.parseLong(query.getOrDefault("offset", "0")), entry.data.length);
					long length = Long.parseLong(query.getOrDefault("length", String.valueOf(entry.data.length)));
					int end = (int) Math.min(entry.data.length, offset + length);
					send(exchange, 200, java.util.Arrays.copyOfRange(entry.data, offset, end));
					break;
				case "CREATE":
				case "APPEND":
					write(exchange, file, entry, op, query);
					break;
				case "MKDIRS":
					if (entry != null && !entry.directory) {
						send(exchange, 403, json("FileAlreadyExistsException", "A file exists at " + file));
					} else {
						makeParents(file + "/x");
						send(exchange, 200, "{\"boolean\":true}");
					}
					break;
				case "DELETE":
					delete(exchange, file, entry, "true".equals(query.get("recursive")));
					break;
				default:
					send(exchange, 400, json("IllegalArgumentException", "Unsupported operation " + op));
			}
		}
	}

	private void list(HttpExchange exchange, String dir, Entry entry, Map<String, String> query) throws IOException {
		if (entry == null) {
			notFound(exchange, dir);
			return;
		}
		if (!entry.directory) {
			send(exchange, 200, "{\"FileStatuses\":{\"FileStatus\":[" + status("", entry) + "]}}");
			return;
		}
		String prefix = "/".equals(dir) ? "/" : dir + "/";
		int size = Integer.parseInt(query.getOrDefault("listSize", "4000"));
		String after = query.get("listAfter");
		StringBuilder body = new StringBuilder();
		int count = 0;
		for (Map.Entry<String, Entry> child : entries.tailMap(prefix, false).entrySet()) {
			String name = child.getKey();
			if (!name.startsWith(prefix) || count >= size) {
				break;
			}
			String suffix = name.substring(prefix.length());
			if (suffix.contains("/") || after != null && !after.isEmpty() && suffix.compareTo(after) <= 0) {
				continue;
			}
			body.append(count++ == 0 ? "" : ",").append(status(suffix, child.getValue()));
		}
		send(exchange, 200, "{\"FileStatuses\":{\"FileStatus\":[" + body + "]}}");
	}

	private void write(HttpExchange exchange, String file, Entry entry, String op, Map<String, String> query) throws IOException {
		byte[] data = exchange.getRequestBody().readAllBytes();
		if (entry != null && entry.directory) {
			send(exchange, 403, json("FileAlreadyExistsException", "A folder exists at " + file));
			return;
		}
		if ("CREATE".equals(op)) {
			if (entry != null && !"true".equals(query.get("overwrite"))) {
				send(exchange, 403, json("FileAlreadyExistsException", "The file " + file + " exists."));
				return;
			}
			makeParents(file);
			entry = new Entry(false);
			entries.put(file, entry);
			entry.data = data;
			send(exchange, 201, "");
			return;
		}
		if (entry == null) {
			notFound(exchange, file);
			return;
		}
		long offset = Long.parseLong(query.getOrDefault("offset", String.valueOf(entry.data.length)));
		if (offset != entry.data.length) {
			send(exchange, 400, json("BadOffsetException", "The offset " + offset + " is not the end of the file."));
			return;
		}
		byte[] joined = java.util.Arrays.copyOf(entry.data, entry.data.length + data.length);
		System.arraycopy(data, 0, joined, entry.data.length, data.length);
		entry.data = joined;
		entry.modified = System.currentTimeMillis();
		send(exchange, 200, "");
	}

	private void delete(HttpExchange exchange, String file, Entry entry, boolean recursive) throws IOException {
		if (entry == null || "/".equals(file)) {
			send(exchange, 200, "{\"boolean\":false}");
			return;
		}
		String prefix = file + "/";
		boolean hasChildren = entries.tailMap(prefix, false).keySet().stream().findFirst().filter(k -> k.startsWith(prefix)).isPresent();
		if (hasChildren && !recursive) {
			send(exchange, 403, json("AccessControlException", "The directory " + file + " is not empty."));
			return;
		}
		entries.keySet().removeIf(k -> k.equals(file) || k.startsWith(prefix));
		send(exchange, 200, "{\"boolean\":true}");
	}

	private void makeParents(String path) {
		for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
			entries.putIfAbsent(path.substring(0, i), new Entry(true));
		}
	}

	/**
	 * Owner, group and permission are fixed, and access time is always the modification time. The
	 * real service reports each entry's own owner, permissions and access time.
	 */
	private static String status(String suffix, Entry entry) {
		return "{\"length\":" + entry.data.length + ",\"pathSuffix\":\"" + suffix + "\",\"type\":\""
				+ (entry.directory ? "DIRECTORY" : "FILE") + "\",\"blockSize\":268435456,\"accessTime\":" + entry.modified
				+ ",\"modificationTime\":" + entry.modified + ",\"replication\":1,\"permission\":\"770\",\"owner\":\"owner\","
				+ "\"group\":\"group\"}";
	}

	private static void notFound(HttpExchange exchange, String file) throws IOException {
		send(exchange, 404, json("FileNotFoundException", "File/Folder does not exist: " + file));
	}

	private static String json(String exception, String message) {
		return "{\"RemoteException\":{\"exception\":\"" + exception + "\",\"message\":\"" + message.replace("\"", "'")
				+ "\",\"javaClassName\":\"" + exception + "\"}}";
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> result = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("x-ms-request-id", UUID.randomUUID().toString());
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Runs the server until it is stopped.
	 *
	 * @param args
	 * 		port (default 0), client id (default "client"), client secret (default "secret")
	 */
	public static void main(String[] args) throws IOException {
		AzureDataLakeGen1Server server = new AzureDataLakeGen1Server(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : "client", args.length > 2 ? args[2] : "secret");
		System.out.println("Data Lake Gen1 stand-in: account " + server.getAccount() + ", token endpoint "
				+ server.getTokenEndpoint("tenant"));
	}
}
