// Stand-in for Salesforce: the SOAP partner API calls the cloud connectivity plug-in makes (login, describeGlobal,
// describeSObject, query, queryMore, create, update, delete), the OAuth 2.0 device flow and refresh token routes of
// /services/oauth2/token with the identity URL, and a plain sign-in page to approve a device. Written from the
// plug-in's calls; the SOAP messages are read and written with force-wsc's own classes.
package localservers.salesforce;

import com.google.gson.JsonObject;
import com.sforce.soap.partner.AllOrNoneHeader_element;
import com.sforce.soap.partner.CreateResponse_element;
import com.sforce.soap.partner.Create_element;
import com.sforce.soap.partner.DeleteResponse_element;
import com.sforce.soap.partner.Delete_element;
import com.sforce.soap.partner.DescribeGlobalResponse_element;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobal_element;
import com.sforce.soap.partner.DescribeSObjectResponse_element;
import com.sforce.soap.partner.DescribeSObject_element;
import com.sforce.soap.partner.LoginResponse_element;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.Login_element;
import com.sforce.soap.partner.QueryMoreResponse_element;
import com.sforce.soap.partner.QueryMore_element;
import com.sforce.soap.partner.QueryOptions_element;
import com.sforce.soap.partner.QueryResponse_element;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.Query_element;
import com.sforce.soap.partner.SessionHeader_element;
import com.sforce.soap.partner.Update_element;
import com.sforce.soap.partner.UpdateResponse_element;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidQueryLocatorFault;
import com.sforce.soap.partner.fault.LoginFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.TypeInfo;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.parser.PullParserException;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.xml.namespace.QName;

import localservers.salesforce.SalesforceOrg.FieldDef;

/**
 * An in-memory Salesforce on 127.0.0.1 with one user and one connected app (see the constants). The SOAP endpoint,
 * to be given as the connection's URL, is {@code http://127.0.0.1:<port>/services/Soap/u/59.0}; the OAuth endpoint of
 * the device flow is {@code http://127.0.0.1:<port>}. The records live in a {@link SalesforceOrg}; queries are run on
 * them by {@link SoqlRunner}.
 */
public class SalesforceServer implements AutoCloseable {

	public static final String USERNAME = "user@example.com";
	public static final String PASSWORD = "password";
	public static final String SECURITY_TOKEN = "TOKEN";
	public static final String CLIENT_ID = "local-connected-app";

	private static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String PARTNER_NS = "urn:partner.soap.sforce.com";
	private static final String FAULT_NS = "urn:fault.partner.soap.sforce.com";
	private static final String SOBJECT_NS = "urn:sobject.partner.soap.sforce.com";
	private static final String ORG_ID = "00D000000000001AAA";
	private static final String USER_ID = "005000000000001AAA";

	private final HttpServer server;
	private final SalesforceOrg org = new SalesforceOrg();
	private final TypeMapper typeMapper = new TypeMapper(null, null, false);
	private final SecureRandom random = new SecureRandom();
	/**
	 * Sessions and refresh tokens here never expire and live only as long as the server object,
	 * unlike Salesforce sessions, which time out.
	 */
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	/** device code -> user code, and the user codes approved on the sign-in page */
	private final Map<String, String> deviceCodes = new ConcurrentHashMap<>();
	private final Set<String> approvedUserCodes = ConcurrentHashMap.newKeySet();
	/** query locator -> the records still to send and the fields to send */
	private final Map<String, SoqlRunner.Result> cursors = new ConcurrentHashMap<>();

	/**
	 * Starts the server on 127.0.0.1.
	 *
	 * @param port
	 *            the port, 0 for any free one
	 */
	public SalesforceServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/services/Soap/u/", this::handleSoap);
		server.createContext("/services/oauth2/token", this::handleToken);
		server.createContext("/setup/connect", this::handleVerification);
		server.createContext("/id/", this::handleIdentity);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** @return the base address, the OAuth endpoint of the device flow */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** @return the SOAP login endpoint, the connection's URL parameter */
	public String getSoapUrl() {
		return getBaseUrl() + "/services/Soap/u/59.0";
	}

	@Override
	public void close() {
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	private String newToken(String prefix) {
		return prefix + "!" + new BigInteger(130, random).toString(32);
	}

	// SOAP partner API

	private void handleSoap(HttpExchange exchange) throws IOException {
		InputStream body = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(body);
		}
		QName responseName = null;
		XMLizable response;
		int status = 200;
		try {
			XmlInputStream in = new XmlInputStream();
			in.setInput(body, "UTF-8");
			Map<String, XMLizable> headers = readEnvelopeStart(in);
			in.peekTag();
			String operation = in.getName();
			responseName = new QName(PARTNER_NS, operation + "Response");
			if (!"login".equals(operation)) {
				SessionHeader_element session = (SessionHeader_element) headers.get("SessionHeader");
				if (session == null || !sessions.contains(session.getSessionId())) {
					UnexpectedErrorFault fault = new UnexpectedErrorFault();
					fault.setExceptionCode(ExceptionCode.INVALID_SESSION_ID);
					fault.setExceptionMessage("Invalid Session ID found in SessionHeader: Illegal Session");
					throw fault;
				}
			}
			response = call(operation, in, headers);
		} catch (ApiFault fault) {
			response = fault;
			status = 500;
		} catch (ConnectionException | PullParserException e) {
			UnexpectedErrorFault fault = new UnexpectedErrorFault();
			fault.setExceptionCode(ExceptionCode.UNKNOWN_EXCEPTION);
			fault.setExceptionMessage("The request could not be read: " + e.getMessage());
			response = fault;
			status = 500;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XmlOutputStream out = new XmlOutputStream(bytes, false);
		out.startDocument();
		out.setPrefix("soapenv", ENVELOPE_NS);
		out.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
		out.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		out.writeStartTag(ENVELOPE_NS, "Envelope");
		out.writeStartTag(ENVELOPE_NS, "Body");
		if (response instanceof ApiFault) {
			ApiFault fault = (ApiFault) response;
			out.setPrefix("sf", FAULT_NS);
			out.writeStartTag(ENVELOPE_NS, "Fault");
			out.writeStringElement("", "faultcode", "sf:" + fault.getExceptionCode());
			out.writeStringElement("", "faultstring", fault.getExceptionCode() + ": " + fault.getExceptionMessage());
			out.writeStartTag("", "detail");
			fault.write(new QName(FAULT_NS, "fault"), out, typeMapper);
			out.writeEndTag("", "detail");
			out.writeEndTag(ENVELOPE_NS, "Fault");
		} else {
			out.setPrefix("", PARTNER_NS);
			out.setPrefix("sf", SOBJECT_NS);
			response.write(responseName, out, typeMapper);
		}
		out.writeEndTag(ENVELOPE_NS, "Body");
		out.writeEndTag(ENVELOPE_NS, "Envelope");
		out.endDocument();
		out.close();
		send(exchange, status, "text/xml; charset=utf-8", bytes.toByteArray());
	}

	/** Reads the envelope up to the body and returns the headers the stand-in uses, by name. */
	private Map<String, XMLizable> readEnvelopeStart(XmlInputStream in) throws IOException, ConnectionException {
		Map<String, Class<?>> known = Map.of("SessionHeader", SessionHeader_element.class, "QueryOptions",
				QueryOptions_element.class, "AllOrNoneHeader", AllOrNoneHeader_element.class);
		Map<String, XMLizable> headers = new HashMap<>();
		in.nextTag();
		in.nextTag();
		if ("Header".equals(in.getName())) {
			while (in.peekTag() == XmlInputStream.START_TAG) {
				String name = in.getName();
				if (known.containsKey(name)) {
					headers.put(name, (XMLizable) typeMapper.readObject(in,
							new TypeInfo(in.getNamespace(), name, null, null, 1, 1, true), known.get(name)));
				} else {
					new XmlObject().load(in, typeMapper);
				}
			}
			in.nextTag();
			in.nextTag();
		}
		return headers;
	}

	private <T> T read(XmlInputStream in, String operation, Class<T> type) throws IOException, ConnectionException {
		return type.cast(typeMapper.readObject(in, new TypeInfo(PARTNER_NS, operation, null, null, 1, 1, true), type));
	}

	private XMLizable call(String operation, XmlInputStream in, Map<String, XMLizable> headers)
			throws IOException, ConnectionException {
		AllOrNoneHeader_element allOrNone = (AllOrNoneHeader_element) headers.get("AllOrNoneHeader");
		boolean all = allOrNone != null && allOrNone.getAllOrNone();
		switch (operation) {
			case "login":
				LoginResponse_element login = new LoginResponse_element();
				login.setResult(login(read(in, operation, Login_element.class)));
				return login;
			case "describeGlobal":
				read(in, operation, DescribeGlobal_element.class);
				DescribeGlobalResult global = new DescribeGlobalResult();
				global.setEncoding("UTF-8");
				global.setMaxBatchSize(200);
				global.setSobjects(org.describeGlobal());
				DescribeGlobalResponse_element describeGlobal = new DescribeGlobalResponse_element();
				describeGlobal.setResult(global);
				return describeGlobal;
			case "describeSObject":
				DescribeSObjectResponse_element describe = new DescribeSObjectResponse_element();
				describe.setResult(org.describe(read(in, operation, DescribeSObject_element.class).getSObjectType()));
				return describe;
			case "query":
				QueryOptions_element options = (QueryOptions_element) headers.get("QueryOptions");
				SoqlRunner.Result result = SoqlRunner.run(org, read(in, operation, Query_element.class).getQueryString());
				QueryResponse_element query = new QueryResponse_element();
				query.setResult(nextBatch(result, options == null ? 500 : options.getBatchSize()));
				return query;
			case "queryMore":
				QueryOptions_element moreOptions = (QueryOptions_element) headers.get("QueryOptions");
				String locator = read(in, operation, QueryMore_element.class).getQueryLocator();
				SoqlRunner.Result rest = locator == null ? null : cursors.remove(locator);
				if (rest == null) {
					InvalidQueryLocatorFault fault = new InvalidQueryLocatorFault();
					fault.setExceptionCode(ExceptionCode.INVALID_QUERY_LOCATOR);
					fault.setExceptionMessage("invalid query locator");
					throw fault;
				}
				QueryMoreResponse_element more = new QueryMoreResponse_element();
				more.setResult(nextBatch(rest, moreOptions == null ? 500 : moreOptions.getBatchSize()));
				return more;
			case "create":
				CreateResponse_element create = new CreateResponse_element();
				create.setResult(org.create(read(in, operation, Create_element.class).getSObjects(), all));
				return create;
			case "update":
				UpdateResponse_element update = new UpdateResponse_element();
				update.setResult(org.update(read(in, operation, Update_element.class).getSObjects(), all));
				return update;
			case "delete":
				DeleteResponse_element delete = new DeleteResponse_element();
				delete.setResult(org.delete(read(in, operation, Delete_element.class).getIds(), all));
				return delete;
			default:
				UnexpectedErrorFault fault = new UnexpectedErrorFault();
				fault.setExceptionCode(ExceptionCode.UNKNOWN_EXCEPTION);
				fault.setExceptionMessage("The call " + operation + " is not supported by this stand-in.");
				throw fault;
		}
	}

	private LoginResult login(Login_element request) throws LoginFault {
		if (!USERNAME.equalsIgnoreCase(request.getUsername())
				|| !(PASSWORD + SECURITY_TOKEN).equals(request.getPassword())) {
			LoginFault fault = new LoginFault();
			fault.setExceptionCode(ExceptionCode.INVALID_LOGIN);
			fault.setExceptionMessage("Invalid username, password, security token; or user locked out.");
			throw fault;
		}
		String session = newToken(ORG_ID);
		sessions.add(session);
		// Salesforce's login result also holds userInfo, passwordExpired and sandbox, which this
		// stub leaves unset.
		LoginResult result = new LoginResult();
		result.setSessionId(session);
		result.setServerUrl(getSoapUrl() + "/" + ORG_ID);
		result.setMetadataServerUrl(getBaseUrl() + "/services/Soap/m/59.0/" + ORG_ID);
		result.setUserId(USER_ID);
		return result;
	}

	/**
	 * Takes the next batch of a query's records; the rest stays behind a query locator. A COUNT() query sends no
	 * records, only its size.
	 */
	private QueryResult nextBatch(SoqlRunner.Result result, int batchSize) {
		QueryResult queryResult = new QueryResult();
		List<Map<String, Object>> records = result.records;
		queryResult.setSize(records.size());
		if (result.countOnly) {
			queryResult.setDone(true);
			queryResult.setRecords(new SObject[0]);
			return queryResult;
		}
		// Any batch size from 1 up is honoured here, while Salesforce's minimum batch size is 200,
		// the default 500 and the maximum 2000.
		int size = Math.max(1, Math.min(batchSize, 2000));
		List<Map<String, Object>> batch = records.subList(0, Math.min(size, records.size()));
		Record[] sent = new Record[batch.size()];
		for (int i = 0; i < sent.length; i++) {
			sent[i] = new Record(result, batch.get(i));
		}
		queryResult.setRecords(sent);
		queryResult.setDone(batch.size() == records.size());
		if (!queryResult.isDone()) {
			String locator = newToken("01g");
			SoqlRunner.Result rest = new SoqlRunner.Result();
			rest.object = result.object;
			rest.fields.addAll(result.fields);
			rest.subqueries.addAll(result.subqueries);
			rest.records = records.subList(batch.size(), records.size());
			// A locator here stays valid until queryMore takes it, and each one is good for a
			// single call. Salesforce also drops locators after a period without use and limits
			// how many a user may keep open.
			cursors.put(locator, rest);
			queryResult.setQueryLocator(locator);
		}
		return queryResult;
	}

	/**
	 * A record of a query answer, written as the partner API writes it: its type, its Id (empty if not selected),
	 * then the selected fields as text, a missing value as nil, then the answer of each subquery as a query result
	 * (nil if it has no records).
	 */
	private static final class Record extends SObject {

		private final SoqlRunner.Result result;
		private final Map<String, Object> values;

		Record(SoqlRunner.Result result, Map<String, Object> values) {
			this.result = result;
			this.values = values;
		}

		@Override
		public void write(QName element, XmlOutputStream out, TypeMapper typeMapper) throws IOException {
			out.writeStartTag(element.getNamespaceURI(), element.getLocalPart());
			typeMapper.writeXsiType(out, SOBJECT_NS, "sObject");
			out.writeStringElement(SOBJECT_NS, "type", result.object.name);
			boolean idSelected = result.fields.stream().anyMatch(f -> "Id".equals(f.name));
			out.writeStringElement(SOBJECT_NS, "Id", idSelected ? (String) values.get("Id") : null);
			for (FieldDef field : result.fields) {
				out.writeStringElement(SOBJECT_NS, field.name, field.format(values.get(field.name)));
			}
			for (SoqlRunner.Result sub : result.subqueries) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> children = (List<Map<String, Object>>) values.get(sub.relationship.name);
				if (children.isEmpty()) {
					out.writeStringElement(SOBJECT_NS, sub.relationship.name, null);
					continue;
				}
				out.writeStartTag(SOBJECT_NS, sub.relationship.name);
				typeMapper.writeXsiType(out, PARTNER_NS, "QueryResult");
				// Every child record of a subquery is sent at once with done true. Salesforce may
				// page subquery results with their own query locator.
				out.writeStringElement(PARTNER_NS, "done", "true");
				out.writeStringElement(PARTNER_NS, "queryLocator", null);
				for (Map<String, Object> child : children) {
					new Record(sub, child).write(new QName(PARTNER_NS, "records"), out, typeMapper);
				}
				out.writeStringElement(PARTNER_NS, "size", Integer.toString(children.size()));
				out.writeEndTag(SOBJECT_NS, sub.relationship.name);
			}
			out.writeEndTag(element.getNamespaceURI(), element.getLocalPart());
		}
	}

	// OAuth 2.0

	private void handleToken(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		JsonObject answer = new JsonObject();
		if (!CLIENT_ID.equals(form.get("client_id"))) {
			sendOAuthError(exchange, "invalid_client_id", "client identifier invalid");
			return;
		}
		if ("device_code".equals(form.get("response_type"))) {
			String deviceCode = newToken("device");
			String userCode = Integer.toString(10000000 + random.nextInt(90000000), 36).toUpperCase();
			// Device codes here never expire, unlike those of Salesforce's device flow.
			deviceCodes.put(deviceCode, userCode);
			answer.addProperty("device_code", deviceCode);
			answer.addProperty("user_code", userCode);
			answer.addProperty("verification_uri", getBaseUrl() + "/setup/connect");
			answer.addProperty("interval", 5);
		} else if ("device".equals(form.get("grant_type"))) {
			String userCode = form.get("code") == null ? null : deviceCodes.get(form.get("code"));
			if (userCode == null) {
				sendOAuthError(exchange, "invalid_grant", "expired authorization code");
				return;
			}
			if (!approvedUserCodes.remove(userCode)) {
				sendOAuthError(exchange, "authorization_pending", "authorization pending");
				return;
			}
			deviceCodes.remove(form.get("code"));
			String refreshToken = newToken(ORG_ID);
			refreshTokens.add(refreshToken);
			answer.addProperty("refresh_token", refreshToken);
			addAccessToken(answer);
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			if (!refreshTokens.contains(form.get("refresh_token"))) {
				sendOAuthError(exchange, "invalid_grant", "expired access/refresh token");
				return;
			}
			addAccessToken(answer);
		} else {
			sendOAuthError(exchange, "unsupported_grant_type", "grant type not supported");
			return;
		}
		send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void addAccessToken(JsonObject answer) {
		String accessToken = newToken(ORG_ID);
		sessions.add(accessToken);
		answer.addProperty("access_token", accessToken);
		answer.addProperty("instance_url", getBaseUrl());
		answer.addProperty("id", getBaseUrl() + "/id/" + ORG_ID + "/" + USER_ID);
		answer.addProperty("token_type", "Bearer");
		answer.addProperty("scope", "refresh_token api");
		answer.addProperty("issued_at", Long.toString(System.currentTimeMillis()));
	}

	private void sendOAuthError(HttpExchange exchange, String error, String description) throws IOException {
		JsonObject answer = new JsonObject();
		answer.addProperty("error", error);
		answer.addProperty("error_description", description);
		send(exchange, 400, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The identity URL: tells the holder of an access token the endpoints of its organization. */
	private void handleIdentity(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !sessions.contains(authorization.replaceFirst("^Bearer ", ""))) {
			send(exchange, 403, "text/plain", "Bad_OAuth_Token".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject urls = new JsonObject();
		urls.addProperty("partner", getBaseUrl() + "/services/Soap/u/{version}/" + ORG_ID);
		JsonObject answer = new JsonObject();
		// Salesforce's identity response holds many more fields and URLs, such as the enterprise,
		// metadata and REST endpoints. This stub gives only these and the partner URL.
		answer.addProperty("id", getBaseUrl() + "/id/" + ORG_ID + "/" + USER_ID);
		answer.addProperty("user_id", USER_ID);
		answer.addProperty("organization_id", ORG_ID);
		answer.addProperty("username", USERNAME);
		answer.add("urls", urls);
		send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The verification page of the device flow: the user signs in and enters the code the device shows, which
	 * approves the device.
	 */
	private void handleVerification(HttpExchange exchange) throws IOException {
		String page;
		int status = 200;
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = readForm(exchange);
			String userCode = form.getOrDefault("user_code", "").trim().toUpperCase();
			if (!USERNAME.equalsIgnoreCase(form.get("username")) || !PASSWORD.equals(form.get("password"))) {
				page = "Invalid username or password.";
				status = 401;
			} else if (!deviceCodes.containsValue(userCode)) {
				page = "Unknown code.";
				status = 400;
			} else {
				approvedUserCodes.add(userCode);
				page = "The device is connected. Return to it to finish.";
			}
		} else {
			page = "<form method=\"post\">Code <input name=\"user_code\"> Username <input name=\"username\">"
					+ " Password <input name=\"password\" type=\"password\"> <button>Connect</button></form>";
		}
		send(exchange, status, "text/html; charset=utf-8",
				("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Starts the server until the process is stopped.
	 *
	 * @param args
	 *            the port (optional, default 8089)
	 */
	public static void main(String[] args) throws IOException {
		SalesforceServer server = new SalesforceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Salesforce stand-in on " + server.getBaseUrl());
		System.out.println("SOAP endpoint (connection URL): " + server.getSoapUrl());
		System.out.println("username " + USERNAME + ", password " + PASSWORD + ", security token " + SECURITY_TOKEN
				+ ", connected app client id " + CLIENT_ID);
	}
}
