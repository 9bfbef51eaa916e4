// Stand-in for Google: its OAuth sign-in (authorization code, refresh token and service-account grants), and the
// Google Drive v3 and Google Cloud Storage JSON API routes that Google's Java clients send for the plug-in's calls,
// in memory.
package localservers.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Google's sign-in, Drive and Cloud Storage on one port of 127.0.0.1. The plug-in reaches them through the system
 * properties {@link #settings()} lists. Sign-in: GET /o/oauth2/auth?client_id=..&amp;redirect_uri=..&amp;scope=..
 * answers a code (sending the browser back to the redirect address with it, as Google does once the user allowed the
 * access), which POST /token exchanges for a refresh and an access token; a service account's signed request (its
 * signature is not checked) gets an access token too. Drive and Storage take only access tokens given out so, each
 * for the scopes it was given for.
 */
public class GoogleServer implements AutoCloseable {

	static final ObjectMapper JSON = new ObjectMapper();

	static final String DRIVE = "https://www.googleapis.com/auth/drive";
	static final String DRIVE_READ = "https://www.googleapis.com/auth/drive.readonly";
	static final String STORAGE = "https://www.googleapis.com/auth/devstorage.read_write";
	static final String STORAGE_READ = "https://www.googleapis.com/auth/devstorage.read_only";

	private final HttpServer server;
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> accessTokens = new ConcurrentHashMap<>();
	private final DriveRoutes drive = new DriveRoutes(this);
	private final StorageRoutes storage = new StorageRoutes(this);

	/**
	 * Starts the server on 127.0.0.1.
	 *
	 * @param port
	 * 		the port, 0 for any free one
	 */
	public GoogleServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/o/oauth2/auth")) {
					authorize(exchange);
				} else if (path.equals("/token")) {
					token(exchange);
				} else if (path.startsWith("/drive/v3/") || path.startsWith("/upload/drive/v3/")) {
					drive.handle(exchange);
				} else if (path.startsWith("/storage/v1/") || path.startsWith("/upload/storage/v1/")
						|| path.startsWith("/download/storage/v1/")) {
					storage.handle(exchange);
				} else {
					error(exchange, 404, "Not Found: " + path);
				}
			} catch (RuntimeException | IOException e) {
				error(exchange, 500, String.valueOf(e));
			}
		});
		server.start();
	}

	/**
	 * @return the address of the server, such as http://127.0.0.1:8080
	 */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * @return the system properties that point the plug-in here
	 */
	public Map<String, String> settings() {
		return Map.of("cloud_connectivity.google.token.url", getAddress() + "/token",
				"cloud_connectivity.google.drive.url", getAddress() + "/",
				"cloud_connectivity.google.storage.url", getAddress());
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String redirect = query.get("redirect_uri");
		if (query.get("client_id") == null || redirect == null || !"code".equals(query.get("response_type"))) {
			error(exchange, 400, "client_id, redirect_uri and response_type=code are needed");
			return;
		}
		String code = "4/" + UUID.randomUUID();
		codes.put(code, new String[]{query.get("client_id"), redirect, query.getOrDefault("scope", "")});
		exchange.getResponseHeaders().set("Location", redirect + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
		send(exchange, 302, "text/plain", code.getBytes(StandardCharsets.UTF_8));
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(body(exchange), StandardCharsets.UTF_8));
		String grant = String.valueOf(form.get("grant_type"));
		String scope;
		String refreshToken = null;
		if (grant.equals("authorization_code")) {
			String[] code = codes.remove(String.valueOf(form.get("code")));
			if (code == null || !code[0].equals(form.get("client_id")) || !code[1].equals(form.get("redirect_uri"))) {
				tokenError(exchange, "invalid_grant", "Malformed auth code.");
				return;
			}
			scope = code[2];
			refreshToken = "1//" + UUID.randomUUID();
			refreshTokens.put(refreshToken, scope);
		} else if (grant.equals("refresh_token")) {
			scope = refreshTokens.get(String.valueOf(form.get("refresh_token")));
			if (scope == null) {
				tokenError(exchange, "invalid_grant", "Token has been expired or revoked.");
				return;
			}
		} else if (grant.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")) {
			String[] parts = String.valueOf(form.get("assertion")).split("\\.");
			JsonNode claims = parts.length == 3 ? JSON.readTree(Base64.getUrlDecoder().decode(parts[1])) : null;
			if (claims == null || claims.path("exp").asLong() < Instant.now().getEpochSecond()) {
				tokenError(exchange, "invalid_grant", "Invalid JWT Signature.");
				return;
			}
			scope = claims.path("scope").asText();
		} else {
			tokenError(exchange, "unsupported_grant_type", "Invalid grant_type: " + grant);
			return;
		}
		String accessToken = "ya29." + UUID.randomUUID();
		accessTokens.put(accessToken, Set.of(scope.split(" ")));
		ObjectNode answer = JSON.createObjectNode().put("access_token", accessToken).put("expires_in", 3599)
				.put("scope", scope).put("token_type", "Bearer");
		if (refreshToken != null) {
			answer.put("refresh_token", refreshToken);
		}
		send(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
	}

	private static void tokenError(HttpExchange exchange, String error, String description) throws IOException {
		send(exchange, 400, "application/json", JSON.writeValueAsBytes(JSON.createObjectNode().put("error", error)
				.put("error_description", description)));
	}

	/**
	 * Checks the request's access token: it must have one of the scopes.
	 *
	 * @return whether it may go on; if not, the error is answered
	 */
	boolean allowed(HttpExchange exchange, String... scopes) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Set<String> granted = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
		if (granted == null) {
			error(exchange, 401, "Request had invalid authentication credentials.");
			return false;
		}
		if (List.of(scopes).stream().noneMatch(granted::contains)) {
			error(exchange, 403, "Request had insufficient authentication scopes.");
			return false;
		}
		return true;
	}

	/**
	 * Answers an error as Google's APIs do.
	 */
	static void error(HttpExchange exchange, int status, String message) throws IOException {
		ObjectNode error = JSON.createObjectNode();
		error.putObject("error").put("code", status).put("message", message).putArray("errors").addObject()
				.put("message", message).put("domain", "global").put("reason", status == 404 ? "notFound" : "invalid");
		send(exchange, status, "application/json", JSON.writeValueAsBytes(error));
	}

	/**
	 * @return the request's body, unpacked if the client packed it
	 */
	static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		return ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in).readAllBytes();
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> form(String text) {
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
	 * Starts the server by hand: java localservers.google.GoogleServer [port]
	 */
	public static void main(String[] args) throws IOException {
		GoogleServer server = new GoogleServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Google stand-in:");
		server.settings().forEach((key, value) -> System.out.println("  -D" + key + "=" + value));
	}
}
