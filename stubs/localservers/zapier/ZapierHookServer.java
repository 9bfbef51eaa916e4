// Stand-in for Zapier's webhook service: a small in-memory server on 127.0.0.1 that catches hooks
// posted to /hooks/catch/<account>/<hook>/ and keeps what it received.
package localservers.zapier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Catches webhook posts; each caught hook gets an id, which the answer names.
 */
public class ZapierHookServer implements AutoCloseable {

	private final HttpServer server;
	private final List<String> caught = new CopyOnWriteArrayList<>();

	public ZapierHookServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/hooks/catch/", this::handle);
		server.start();
	}

	/**
	 * @return the base URL, e.g. http://127.0.0.1:PORT
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * @return the paths of the hooks caught so far
	 */
	public List<String> getCaughtHooks() {
		return caught;
	}

	private void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String answer;
		int status;
		if ("POST".equals(exchange.getRequestMethod())) {
			caught.add(exchange.getRequestURI().getPath());
			answer = "{\"status\":\"success\",\"id\":\"" + UUID.randomUUID() + "\"}";
			status = 200;
		} else {
			answer = "{\"status\":\"error\",\"message\":\"only POST is accepted\"}";
			status = 405;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		System.out.println("caught " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/**
	 * Starts the server: args[0] is the port (default 8092).
	 */
	public static void main(String[] args) throws IOException {
		ZapierHookServer server = new ZapierHookServer(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
		System.out.println("Zapier hook stand-in at " + server.getUrl() + "/hooks/catch/<account>/<hook>/");
	}
}
