// Stand-in for Dropbox: the Dropbox API v2 routes that the Dropbox SDK sends for the plug-in's calls (account,
// folder listing, download, upload and upload sessions) and Dropbox's OAuth sign-in (authorize and token), in memory.
package localservers.dropbox;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Dropbox account kept in memory, on 127.0.0.1. The plug-in reaches it through the system property
 * cloud_connectivity.dropbox.url = {@link #getAddress()}. Sign-in: GET /oauth2/authorize?client_id=..&amp;response_type=code
 * answers a code (where Dropbox would show it after the user allowed the access), which POST /oauth2/token exchanges
 * for an access token; the API routes take only tokens given out so.
 */
public class DropboxServer implements AutoCloseable {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final int PAGE_SIZE = 500;
	private static final String ACCOUNT_ID = "dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";

	/** a file or folder; files have content */
	private static final class Entry {
		String path;
		String id = "id:" + UUID.randomUUID();
		byte[] content;
		Date modified = new Date();
		String rev = Long.toHexString(System.nanoTime()) + "0000000000";
	}

	private final HttpServer server;
	/** entries by lower case path ("/a/b.txt"); the root "" is not stored */
	private final Map<String, Entry> entries = new TreeMap<>();
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();
	private final Map<String, Object[]> cursors = new ConcurrentHashMap<>();

	/**
	 * Starts the server on 127.0.0.1.
	 *
	 * @param port
	 * 		the port, 0 for any free one
	 */
	public DropboxServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	/**
	 * @return the address to set as cloud_connectivity.dropbox.url
	 */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String route = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if ("/oauth2/authorize".equals(route)) {
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			if (query.get("client_id") == null || !"code".equals(query.get("response_type"))) {
				send(exchange, 400, "text/plain", "client_id and response_type=code are needed".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String code = UUID.randomUUID().toString();
			codes.put(code, query.get("client_id"));
			send(exchange, 200, "text/plain", code.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if ("/oauth2/token".equals(route)) {
			token(exchange, form(new String(body, StandardCharsets.UTF_8)));
			return;
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			error(exchange, 401, "invalid_access_token/", JSON.createObjectNode().put(".tag", "invalid_access_token"));
			return;
		}
		String argument = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
		JsonNode arg = JSON.readTree(argument != null ? argument.getBytes(StandardCharsets.UTF_8) : body);
		synchronized (entries) {
			switch (route) {
				case "/2/users/get_current_account":
					json(exchange, account());
					break;
				case "/2/files/list_folder":
					String path = arg.path("path").asText().toLowerCase();
					Entry folder = entries.get(path);
					// A path that names a file answers not_found here, where Dropbox answers
					// path/not_folder.
					if (!path.isEmpty() && (folder == null || folder.content != null)) {
						error(exchange, 409, "path/not_found/", pathError("not_found"));
						return;
					}
					List<Entry> children = new ArrayList<>();
					entries.forEach((key, entry) -> {
						// Only direct children are gathered and a recursive argument is ignored,
						// where Dropbox lists every descendant when recursive is true.
						if (key.substring(0, key.lastIndexOf('/')).equals(path)) {
							children.add(entry);
						}
					});
					listPage(exchange, children, 0);
					break;
				case "/2/files/list_folder/continue":
					// A cursor is removed when used, so each works once and holds a snapshot of
					// the listing, while Dropbox cursors stay usable later, for example to fetch
					// changes since the listing.
					Object[] cursor = cursors.remove(arg.path("cursor").asText());
					if (cursor == null) {
						error(exchange, 409, "reset/", JSON.createObjectNode().put(".tag", "reset"));
						return;
					}
					@SuppressWarnings("unchecked")
					List<Entry> rest = (List<Entry>) cursor[0];
					listPage(exchange, rest, (Integer) cursor[1]);
					break;
				case "/2/files/download":
					Entry file = entries.get(arg.path("path").asText().toLowerCase());
					if (file == null || file.content == null) {
						error(exchange, 409, "path/not_found/", pathError("not_found"));
						return;
					}
					exchange.getResponseHeaders().set("Dropbox-API-Result", JSON.writeValueAsString(metadata(file)));
					send(exchange, 200, "application/octet-stream", file.content);
					break;
				case "/2/files/upload":
					commit(exchange, arg, body);
					break;
				case "/2/files/upload_session/start":
					String sessionId = UUID.randomUUID().toString();
					sessions.put(sessionId, new ByteArrayOutputStream());
					sessions.get(sessionId).write(body);
					json(exchange, JSON.createObjectNode().put("session_id", sessionId));
					break;
				case "/2/files/upload_session/append_v2":
					if (append(exchange, arg.path("cursor"), body) != null) {
						json(exchange, null);
					}
					break;
				case "/2/files/upload_session/finish":
					ByteArrayOutputStream content = append(exchange, arg.path("cursor"), body);
					if (content != null) {
						sessions.remove(arg.path("cursor").path("session_id").asText());
						commit(exchange, arg.path("commit"), content.toByteArray());
					}
					break;
				default:
					send(exchange, 404, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
		String clientId = codes.remove(String.valueOf(form.get("code")));
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String client = authorization == null ? form.get("client_id") : new String(Base64.getDecoder()
				.decode(authorization.replaceFirst("^Basic ", "")), StandardCharsets.UTF_8).split(":")[0];
		if (!"authorization_code".equals(form.get("grant_type")) || clientId == null || !clientId.equals(client)) {
			ObjectNode error = JSON.createObjectNode().put("error", "invalid_grant")
					.put("error_description", "code doesn't exist or has expired");
			send(exchange, 400, "application/json", JSON.writeValueAsBytes(error));
			return;
		}
		// The token never expires and no refresh token is given, unlike Dropbox, whose short-lived
		// access tokens come with expires_in and, for offline access, a refresh token.
		String token = "local." + UUID.randomUUID();
		tokens.add(token);
		json(exchange, JSON.createObjectNode().put("access_token", token).put("token_type", "bearer")
				.put("uid", "1").put("account_id", ACCOUNT_ID));
	}

	private ObjectNode account() {
		ObjectNode account = JSON.createObjectNode().put("account_id", ACCOUNT_ID);
		account.putObject("name").put("given_name", "Local").put("surname", "User").put("familiar_name", "Local")
				.put("display_name", "Local User").put("abbreviated_name", "LU");
		account.put("email", "user@localhost").put("email_verified", true).put("disabled", false).put("locale", "en")
				.put("referral_link", "http://127.0.0.1/").put("is_paired", false);
		account.putObject("account_type").put(".tag", "basic");
		account.putObject("root_info").put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1");
		return account;
	}

	private void listPage(HttpExchange exchange, List<Entry> all, int offset) throws IOException {
		ObjectNode result = JSON.createObjectNode();
		all.subList(offset, Math.min(all.size(), offset + PAGE_SIZE)).forEach(e -> result.withArray("entries").add(metadata(e)));
		result.withArray("entries");
		String cursor = UUID.randomUUID().toString();
		cursors.put(cursor, new Object[]{all, offset + PAGE_SIZE});
		json(exchange, result.put("cursor", cursor).put("has_more", offset + PAGE_SIZE < all.size()));
	}

	/** adds the request's bytes to the session, or answers the error and gives null */
	private ByteArrayOutputStream append(HttpExchange exchange, JsonNode cursor, byte[] body) throws IOException {
		ByteArrayOutputStream content = sessions.get(cursor.path("session_id").asText());
		if (content == null) {
			error(exchange, 409, "not_found/", JSON.createObjectNode().put(".tag", "not_found"));
			return null;
		}
		if (content.size() != cursor.path("offset").asLong()) {
			error(exchange, 409, "incorrect_offset/", JSON.createObjectNode().put(".tag", "incorrect_offset")
					.put("correct_offset", content.size()));
			return null;
		}
		content.write(body);
		return content;
	}

	/** stores a file by its commit info (path, mode, autorename) and answers its metadata */
	private void commit(HttpExchange exchange, JsonNode commit, byte[] content) throws IOException {
		String path = commit.path("path").asText();
		JsonNode modeNode = commit.path("mode");
		String mode = modeNode.isTextual() ? modeNode.asText() : modeNode.path(".tag").asText("add");
		Entry existing = entries.get(path.toLowerCase());
		// Only overwrite replaces an existing file; update mode with the file's rev, which Dropbox
		// takes as an overwrite when the rev matches, ends here in a conflict or an autorename, as
		// add does.
		if (existing != null && (existing.content == null || !"overwrite".equals(mode))) {
			if (existing.content != null && commit.path("autorename").asBoolean()) {
				int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
				int n = 1;
				while (entries.containsKey((path.substring(0, dot) + " (" + n + ")" + path.substring(dot)).toLowerCase())) {
					n++;
				}
				path = path.substring(0, dot) + " (" + n + ")" + path.substring(dot);
			} else {
				ObjectNode reason = JSON.createObjectNode().put(".tag", "conflict");
				reason.putObject("conflict").put(".tag", existing.content == null ? "folder" : "file");
				ObjectNode error = JSON.createObjectNode().put(".tag", "path").put("upload_session_id", "");
				error.set("reason", reason);
				error(exchange, 409, "path/conflict/", error);
				return;
			}
		}
		// parent folders come into being with the file
		for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
			entries.computeIfAbsent(path.substring(0, i).toLowerCase(), k -> new Entry()).path = path.substring(0, i);
		}
		Entry file = new Entry();
		file.path = path;
		file.content = content;
		entries.put(path.toLowerCase(), file);
		json(exchange, metadata(file));
	}

	private static ObjectNode metadata(Entry entry) {
		ObjectNode node = JSON.createObjectNode().put(".tag", entry.content == null ? "folder" : "file")
				.put("name", entry.path.substring(entry.path.lastIndexOf('/') + 1)).put("id", entry.id)
				.put("path_lower", entry.path.toLowerCase()).put("path_display", entry.path);
		if (entry.content != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Both times are the store time even when the commit named a client_modified, which
			// Dropbox would report as given.
			node.put("client_modified", format.format(entry.modified)).put("server_modified", format.format(entry.modified))
					.put("rev", entry.rev).put("size", entry.content.length);
		}
		return node;
	}

	private static ObjectNode pathError(String tag) {
		ObjectNode error = JSON.createObjectNode().put(".tag", "path");
		error.putObject("path").put(".tag", tag);
		return error;
	}

	private static void error(HttpExchange exchange, int status, String summary, JsonNode error) throws IOException {
		ObjectNode body = JSON.createObjectNode().put("error_summary", summary);
		body.set("error", error);
		send(exchange, status, "application/json", JSON.writeValueAsBytes(body));
	}

	private static void json(HttpExchange exchange, JsonNode body) throws IOException {
		send(exchange, 200, "application/json", JSON.writeValueAsBytes(body));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int index = pair.indexOf('=');
			if (index > 0) {
				values.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	/**
	 * Starts the server by hand: java localservers.dropbox.DropboxServer [port]
	 */
	public static void main(String[] args) throws IOException {
		DropboxServer server = new DropboxServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Dropbox stand-in: -Dcloud_connectivity.dropbox.url=" + server.getAddress());
	}
}
