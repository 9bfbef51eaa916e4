/*
 * Opens and caches one Salesforce SOAP partner connection for an operator and memoizes metadata
 * read through it. connect() resolves the operator's selected connection into key-value details
 * and hands them to connect(Map). connect(Map) builds a session config through either an OAuth2
 * refresh-token exchange or a username-password login. The stored connection then backs the
 * lookups of global object names, field names and field types, and each lookup caches its result
 * in an instance field after the first call made while connected. All public methods except
 * isConnected synchronize on the instance, so connecting and filling the caches do not interleave
 * across threads.
 */
package com.solrevex.extension.cloud.connectivity.connection.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesforceOperator;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesforceTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class CachedSalesforceConnection {
	private static final Gson GSON = new Gson();
	/**
	 * connect() rejects an owner that is not also an Operator.
	 */
	private final SalesforceOperator owner;
	/**
	 * Null until the first lookup that runs while connected. It stays null if lookups happen
	 * before connecting.
	 */
	private List<String> globalNames;
	/**
	 * Per-object caches keyed by Salesforce object name. In this class, entries are only added and
	 * never removed.
	 */
	private final Map<String, List<String>> fieldNames = new HashMap<>();
	private final Map<String, Map<String, Integer>> fieldTypes = new HashMap<>();
	/**
	 * Null until a connect call succeeds, and replaced on every call of connect(Map).
	 */
	private PartnerConnection connection;
	private static final String ERROR_MSG = "Please check the scope of the connected Salesforce app.";

	/**
	 * cached salesforce connection
	 *
	 * @param owner
	 * 		connection owner
	 */
	public CachedSalesforceConnection(SalesforceOperator owner) {
		this.owner = owner;
		connection = null;
	}

	/**
	 * connect
	 *
	 * @return an initialized partner connection
	 * @throws ConnectionException
	 * 		if connection fails
	 * @throws UserError
	 * 		if no connection is specified
	 */
	public synchronized PartnerConnection connect() throws ConnectionException, UserError {
		// The owner check comes first so that the casts to Operator below cannot fail.
		if (!(owner instanceof Operator)) {
			throw new IllegalStateException("Cached SalesForce connection not associated with any operator.");
		}
		ConnectionInformationSelector selector = owner.getConnectionInformationSelector();
		// A missing connection selection is reported as a user error even when a connection is
		// already cached.
		if (!selector.isConnectionSpecified()) {
			throw new UserError((Operator) owner, "salesforce.configurable_error");
		}
		// Reuses the existing connection without re-reading the selected details, so changed
		// details take effect only through connect(Map).
		if (isConnected()) {
			return connection;
		}
		// Resolves the values of the selected connection into a flat map whose keys, such as
		// basic.url, are read by connect(Map).
		Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance().injectValues(selector.getConnection(), (Operator) owner, false);
		connect(connectionDetails);
		return connection;
	}

	/**
	 * connect
	 *
	 * @param connectionDetails
	 * 		details for the connection
	 * @return an initialized partner connection
	 * @throws ConnectionException
	 * 		if connection fails
	 */
	public synchronized PartnerConnection connect(Map<String, String> connectionDetails) throws ConnectionException {
		// A missing auth method yields the empty string. Like any other unknown value, it falls
		// through to the username-password branch.
		String auth = connectionDetails.getOrDefault("basic.auth_method", "");
		ConnectorConfig config;
		switch (auth) {
			case "oauth2-device-flow":
				config = getOAuth2DeviceFlowConfig(connectionDetails);
				break;
			case "username-password":
			default:
				config = getBasicHttpConfig(connectionDetails);
		}
		// The new connection replaces any previous one. If building the config throws, the field
		// keeps its old value.
		connection = new PartnerConnection(config);
		return connection;
	}

	/**
	 * Exchanges a stored refresh token for an access token, then calls the identity URL from that
	 * response to learn the partner SOAP URL. In this flow the security_token key carries the
	 * refresh token.
	 */
	private ConnectorConfig getOAuth2DeviceFlowConfig(Map<String, String> connectionDetails) throws ConnectionException {
		String endpoint = connectionDetails.getOrDefault("basic.url", "");
		String clientId = connectionDetails.getOrDefault("basic.client_id", "");
		String refreshToken = connectionDetails.getOrDefault("basic.security_token", "");
		String accessToken;
		String soapUrl;
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			// The token path is appended to the configured base URL. An empty basic.url leaves
			// only the path.
			HttpPost tokenRequest = new HttpPost(endpoint + "/services/oauth2/token");
			tokenRequest.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("grant_type", "refresh_token"), new BasicNameValuePair("client_id", clientId),
					new BasicNameValuePair("refresh_token", refreshToken)), StandardCharsets.UTF_8));
			String idEndpoint;
			try (CloseableHttpResponse response = client.execute(tokenRequest)) {
				// checkStatus throws for any status of 400 or above, before the body is parsed.
				checkStatus(response);
				InputStream body = response.getEntity().getContent();
				JsonObject content = GSON.fromJson(new InputStreamReader(body), JsonObject.class);
				if (!content.has("id")) {
					throw new ConnectionException("The API response of salesforce endpoint does not contain a id. " + ERROR_MSG);
				}
				// The id value is itself a URL, and it is called next with the access token as a
				// bearer credential.
				idEndpoint = content.get("id").getAsString();
				if (!content.has("access_token")) {
					throw new ConnectionException("The API response of salesforce endpoint does not contain a access token. " + ERROR_MSG);
				}
				accessToken = content.get("access_token").getAsString();
			}
			HttpGet idRequest = new HttpGet(idEndpoint);
			idRequest.addHeader(new BasicHeader("Authorization", "Bearer " + accessToken));
			try (CloseableHttpResponse response = client.execute(idRequest)) {
				checkStatus(response);
				InputStream body = response.getEntity().getContent();
				JsonObject content = GSON.fromJson(new InputStreamReader(body), JsonObject.class);
				if (!content.has("urls")) {
					throw new ConnectionException("The API response of salesforce endpoint does not contain a url. " + ERROR_MSG);
				}
				JsonObject partnerJson = content.get("urls").getAsJsonObject();
				if (!partnerJson.has("partner")) {
					throw new ConnectionException("The API response of salesforce endpoint does not contain a partner. " + ERROR_MSG);
				}
				// Any {version} placeholder in the partner URL is replaced with the SOAP API level
				// defined in SalesforceConnectionHandler.
				soapUrl = partnerJson.get("partner").getAsString().replace("{version}", SalesforceConnectionHandler.SOAP_API_LEVEL);
			}
		} catch (Exception e) {
			// Every failure in this block, including the ConnectionExceptions thrown above, is
			// rewrapped into one ConnectionException whose message embeds the text of the original
			// exception.
			throw new ConnectionException("Request failed to create a connection with error: " + e);
		}
		ConnectorConfig sessionConfig = new ConnectorConfig();
		sessionConfig.setServiceEndpoint(soapUrl);
		// The access token serves directly as the SOAP session id, so no login call is made on
		// this path.
		sessionConfig.setSessionId(accessToken);
		return sessionConfig;
	}

	/**
	 * Performs a SOAP login against the configured URL, which serves as both the auth and the
	 * service endpoint, and returns a config bound to the session that login creates.
	 */
	private ConnectorConfig getBasicHttpConfig(Map<String, String> connectionDetails) throws ConnectionException {
		String url = connectionDetails.getOrDefault("basic.url", "");
		String username = connectionDetails.getOrDefault("basic.username", "");
		String password = connectionDetails.getOrDefault("basic.password", "");
		String securityToken = connectionDetails.getOrDefault("basic.security_token", "");
		ConnectorConfig basicAuthConfig = new ConnectorConfig();
		basicAuthConfig.setAuthEndpoint(url);
		basicAuthConfig.setServiceEndpoint(url);
		// Manual login stops the PartnerConnection constructor from logging in by itself, so the
		// explicit login below is the only one.
		basicAuthConfig.setManualLogin(true);
		// The security token is appended to the password. For example, password pw and token tk
		// are sent as pwtk, and an empty token leaves the password unchanged.
		LoginResult loginResult = new PartnerConnection(basicAuthConfig).login(username, password + securityToken);
		ConnectorConfig sessionConfig = new ConnectorConfig();
		// The login result supplies the server URL and the session id that all later calls use in
		// place of the login endpoint.
		sessionConfig.setServiceEndpoint(loginResult.getServerUrl());
		sessionConfig.setSessionId(loginResult.getSessionId());
		return sessionConfig;
	}

	public boolean isConnected() {
		return connection != null;
	}

	/**
	 * get global object names
	 *
	 * @return all global object names in a cloned list
	 * @throws ConnectionException
	 * 		if connection fails
	 */
	public synchronized List<String> getGlobalObjectNames() throws ConnectionException {
		// Without a connection, the method returns an empty list and leaves the cache null, so a
		// call made after connecting still queries Salesforce.
		List<String> tempList = globalNames;
		if (tempList == null) {
			tempList = new ArrayList<>();
			if (isConnected()) {
				DescribeGlobalResult describeGlobal = connection.describeGlobal();
				DescribeGlobalSObjectResult[] globalObjects = describeGlobal.getSobjects();
				for (DescribeGlobalSObjectResult globalObject : globalObjects) {
					tempList.add(globalObject.getName());
				}
				globalNames = tempList;
			}
		}
		// Returns a copy, so callers cannot change the cached names.
		return new ArrayList<>(tempList);
	}

	/**
	 * get field names
	 *
	 * @param object
	 * 		field owner
	 * @return field names as a sorted list
	 * @throws ConnectionException
	 * 		if connection fails
	 */
	public synchronized List<String> getFieldNames(String object) throws ConnectionException {
		// Fetches and sorts the field names of an object only on a cache miss while connected. A
		// miss without a connection returns null. A hit returns the cached list instance itself,
		// shared by all callers.
		if (fieldNames.get(object) == null && isConnected()) {
			Field[] fields = connection.describeSObject(object).getFields();
			List<String> names = new ArrayList<>();
			for (Field field : fields) {
				names.add(field.getName());
			}
			Collections.sort(names);
			fieldNames.put(object, names);
		}
		return fieldNames.get(object);
	}

	/**
	 * get field types
	 *
	 * @param object
	 * 		field owner
	 * @return field types by field name
	 * @throws ConnectionException
	 * 		if connection fails
	 */
	public synchronized Map<String, Integer> getFieldTypes(String object) throws ConnectionException {
		// Follows the same caching rule as getFieldNames, so a miss without a connection returns
		// null. SalesforceTools maps each field's SOAP type to a value type code.
		if (fieldTypes.get(object) == null && isConnected()) {
			Map<String, Integer> types = new HashMap<>();
			for (Field field : connection.describeSObject(object).getFields()) {
				types.put(field.getName(), SalesforceTools.getValueTypeForSoapType(field.getSoapType()));
			}
			fieldTypes.put(object, types);
		}
		return fieldTypes.get(object);
	}

	/**
	 * Statuses below 400 pass silently. For an error status, the body's error_description becomes
	 * the message with a trailing period. If the body cannot be parsed or lacks that member, a
	 * message with the status code and the parse exception is thrown instead.
	 */
	private void checkStatus(CloseableHttpResponse response) throws ConnectionException {
		int status = response.getStatusLine().getStatusCode();
		if (status >= 400) {
			String errorDescription;
			try {
				InputStream body = response.getEntity().getContent();
				JsonObject content = GSON.fromJson(new InputStreamReader(body), JsonObject.class);
				errorDescription = content.get("error_description").getAsString();
			} catch (Exception e) {
				throw new ConnectionException("Request failed with HTTP status code " + status + "and error: " + e);
			}
			throw new ConnectionException(errorDescription + ".");
		}
	}
}
