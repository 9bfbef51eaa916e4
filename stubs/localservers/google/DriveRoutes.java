// Stand-in for Google Drive: the Drive v3 routes that the Drive Java client sends for the plug-in's calls, in memory.
package localservers.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One user's Drive: files and folders by id, under the root folder (also called "root"). Files are listed with a
 * query of "mimeType = '..'", "mimeType != '..'" and "'..' in parents" terms joined by "and"; content is uploaded in
 * resumable sessions. A Google Docs Editors file keeps the content it was imported from and exports it in that type.
 */
class DriveRoutes {

	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final Pattern MIME_TYPE = Pattern.compile("mimeType\\s*(!?=)\\s*'([^']*)'");
	private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)'\\s+in\\s+parents");

	/** a file or folder */
	private static final class DriveFile {
		String id = UUID.randomUUID().toString().replace("-", "");
		String name;
		String mimeType;
		List<String> parents = new ArrayList<>();
		byte[] content = new byte[0];
		/** for Docs Editors files: the type of the content they were imported from */
		String sourceType;
	}

	/** an upload in progress: the file's metadata (and id when it is updated) and the bytes so far */
	private static final class Upload {
		String fileId;
		JsonNode metadata;
		String contentType;
		ByteArrayOutputStream content = new ByteArrayOutputStream();
	}

	private final GoogleServer server;
	private final Map<String, DriveFile> files = new LinkedHashMap<>();
	private final Map<String, Upload> uploads = new LinkedHashMap<>();
	private final String rootId;

	DriveRoutes(GoogleServer server) {
		this.server = server;
		DriveFile root = new DriveFile();
		root.name = "My Drive";
		root.mimeType = FOLDER;
		rootId = root.id;
		files.put(root.id, root);
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override")
				? exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
		boolean write = !method.equals("GET");
		if (!server.allowed(exchange, write ? new String[]{GoogleServer.DRIVE}
				: new String[]{GoogleServer.DRIVE, GoogleServer.DRIVE_READ})) {
			return;
		}
		Map<String, String> query = GoogleServer.form(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		boolean upload = path.startsWith("/upload/");
		String[] parts = path.substring(path.indexOf("/files") + "/files".length()).split("/");
		DriveFile file = parts.length > 1 ? files.get(parts[1].equals("root") ? rootId : parts[1]) : null;
		if (parts.length > 1 && file == null) {
			GoogleServer.error(exchange, 404, "File not found: " + parts[1] + ".");
		} else if (upload && method.equals("PUT")) {
			receive(exchange, uploads.get(query.get("upload_id")));
		} else if (upload) {
			Upload session = new Upload();
			session.fileId = file == null ? null : file.id;
			byte[] body = GoogleServer.body(exchange);
			session.metadata = GoogleServer.JSON.readTree(body.length == 0 ? "{}".getBytes() : body);
			if (unknownParent(exchange, session.metadata)) {
				return;
			}
			session.contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
			String id = UUID.randomUUID().toString();
			uploads.put(id, session);
			exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + path
					+ "?uploadType=resumable&upload_id=" + id);
			GoogleServer.send(exchange, 200, "application/json", new byte[0]);
		} else if (method.equals("GET") && file == null) {
			list(exchange, query);
		} else if (method.equals("GET") && parts.length > 2 && parts[2].equals("export")) {
			// Google Drive can export a Docs Editors file to several types. This stub exports it
			// only in the type it was uploaded as and answers 400 for any other.
			if (file.sourceType == null || !file.sourceType.equals(query.get("mimeType"))) {
				GoogleServer.error(exchange, 400, "This stand-in exports a Docs Editors file only in the type it was imported from.");
			} else {
				GoogleServer.send(exchange, 200, file.sourceType, file.content);
			}
		} else if (method.equals("GET") && "media".equals(query.get("alt"))) {
			if (file.mimeType.startsWith("application/vnd.google-apps.")) {
				GoogleServer.error(exchange, 403, "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
			} else {
				GoogleServer.send(exchange, 200, file.mimeType, file.content);
			}
		} else if (method.equals("GET")) {
			// The fields parameter is ignored here. Every resource carries kind, id, name,
			// mimeType, parents and, for binary files, size, whereas Drive returns only the fields
			// asked for.
			json(exchange, resource(file));
		} else if (method.equals("POST") && file == null) {
			JsonNode metadata = GoogleServer.JSON.readTree(GoogleServer.body(exchange));
			if (!unknownParent(exchange, metadata)) {
				json(exchange, resource(store(null, metadata, null, new byte[0])));
			}
		} else if (method.equals("DELETE") && !file.id.equals(rootId)) {
			delete(file.id);
			GoogleServer.send(exchange, 204, "application/json", new byte[0]);
		} else {
			// Metadata-only updates, such as PATCH without an upload, end here with 400 in this
			// stub, while Drive applies them.
			GoogleServer.error(exchange, 400, "Unsupported request: " + method + " " + path);
		}
	}

	/** answers "not found" for a parent in the metadata that is no file here; whether it did */
	private boolean unknownParent(HttpExchange exchange, JsonNode metadata) throws IOException {
		for (JsonNode parent : metadata.path("parents")) {
			if (!parent.asText().equals("root") && !files.containsKey(parent.asText())) {
				GoogleServer.error(exchange, 404, "File not found: " + parent.asText() + ".");
				return true;
			}
		}
		return false;
	}

	private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
		Predicate<DriveFile> matches = f -> !f.id.equals(rootId);
		String q = query.getOrDefault("q", "").trim();
		// Only mimeType and in-parents terms joined by and are understood. Any other term Drive
		// accepts, such as name contains, trashed or an or, gets 400 here.
		for (String term : q.isEmpty() ? new String[0] : q.split("\\s+and\\s+")) {
			Matcher mimeType = MIME_TYPE.matcher(term.trim());
			Matcher inParents = IN_PARENTS.matcher(term.trim());
			if (mimeType.matches()) {
				boolean equal = mimeType.group(1).equals("=");
				String type = mimeType.group(2);
				matches = matches.and(f -> f.mimeType.equals(type) == equal);
			} else if (inParents.matches()) {
				String parent = inParents.group(1).equals("root") ? rootId : inParents.group(1);
				matches = matches.and(f -> f.parents.contains(parent));
			} else {
				GoogleServer.error(exchange, 400, "Invalid Value: " + term);
				return;
			}
		}
		List<DriveFile> found = new ArrayList<>();
		files.values().stream().filter(matches).forEach(found::add);
		int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "100"));
		int offset = Integer.parseInt(query.getOrDefault("pageToken", "0"));
		ObjectNode result = GoogleServer.JSON.createObjectNode().put("kind", "drive#fileList");
		result.putArray("files");
		found.subList(offset, Math.min(found.size(), offset + pageSize)).forEach(f -> result.withArray("files").add(resource(f)));
		if (offset + pageSize < found.size()) {
			result.put("nextPageToken", String.valueOf(offset + pageSize));
		}
		json(exchange, result);
	}

	/** takes the bytes of a resumable upload's request; the last one stores the file */
	private void receive(HttpExchange exchange, Upload session) throws IOException {
		if (session == null) {
			GoogleServer.error(exchange, 404, "No such upload session.");
			return;
		}
		session.content.write(GoogleServer.body(exchange));
		// "bytes 0-99/100", "bytes */100" or "bytes 0-99/*"
		String range = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range"));
		String total = range.substring(range.indexOf('/') + 1);
		if (total.equals("*") || Long.parseLong(total) > session.content.size()) {
			if (session.content.size() > 0) {
				exchange.getResponseHeaders().set("Range", "bytes=0-" + (session.content.size() - 1));
			}
			GoogleServer.send(exchange, 308, "text/plain", new byte[0]);
			return;
		}
		uploads.values().remove(session);
		String contentType = session.contentType != null ? session.contentType : exchange.getRequestHeaders().getFirst("Content-Type");
		json(exchange, resource(store(session.fileId, session.metadata, contentType, session.content.toByteArray())));
	}

	/** creates a file (fileId null) or updates one from metadata and content */
	private DriveFile store(String fileId, JsonNode metadata, String contentType, byte[] content) {
		DriveFile file = fileId == null ? new DriveFile() : files.get(fileId);
		if (fileId == null) {
			file.name = metadata.path("name").asText("Untitled");
			metadata.path("parents").forEach(p -> file.parents.add(p.asText().equals("root") ? rootId : p.asText()));
			if (file.parents.isEmpty()) {
				file.parents.add(rootId);
			}
			file.mimeType = metadata.path("mimeType").asText(contentType != null ? contentType : "application/octet-stream");
			files.put(file.id, file);
		} else if (metadata.has("name")) {
			file.name = metadata.path("name").asText();
		}
		file.content = content;
		file.sourceType = file.mimeType.startsWith("application/vnd.google-apps.") && !file.mimeType.equals(FOLDER)
				? contentType : null;
		return file;
	}

	private void delete(String id) {
		files.remove(id);
		new ArrayList<>(files.values()).stream().filter(f -> f.parents.contains(id)).forEach(f -> delete(f.id));
	}

	private static ObjectNode resource(DriveFile file) {
		ObjectNode node = GoogleServer.JSON.createObjectNode().put("kind", "drive#file").put("id", file.id)
				.put("name", file.name).put("mimeType", file.mimeType);
		if (!file.parents.isEmpty()) {
			file.parents.forEach(node.putArray("parents")::add);
		}
		if (!file.mimeType.startsWith("application/vnd.google-apps.")) {
			node.put("size", String.valueOf(file.content.length));
		}
		return node;
	}

	private static void json(HttpExchange exchange, JsonNode body) throws IOException {
		GoogleServer.send(exchange, 200, "application/json; charset=UTF-8", GoogleServer.JSON.writeValueAsBytes(body));
	}
}
