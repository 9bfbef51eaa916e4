/*
 * Builds the default Salesforce connection template and checks a filled-in connection by trying to
 * log in. createNewConnectionInformation seeds the "basic" group with username-password (SOAP)
 * authentication, a disabled client ID and the default login URL. test copies every non-null
 * parameter value into a map and hands it to a new CachedSalesforceConnection, then turns the
 * outcome into TestResult message keys. validate returns success for any input, initialize does
 * nothing, and isInitialized always reports true.
 */
package com.solrevex.extension.cloud.connectivity.connection.util;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectionException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Handler for creating a connection to Salesforce.
 *
 * <p>This simply creates template values to be used by the GUI, and a test connection capability to validate the inputs.</p>
 */
public class SalesforceConnectionHandler implements ConnectionHandler {

	/** Our assigned type */
	public static final String TYPE = "cloud_connectivity:cloud-salesforce";
	/** The setup group */
	public static final String SETUP_GROUP = "basic";
	/** The authentication methods parameter key */
	public static final String KEY_AUTH = "auth_method";
	/** The username parameter key */
	public static final String KEY_USER = "username";
	/** The password parameter key */
	public static final String KEY_SECRET = "password";
	/** The client ID parameter key */
	public static final String KEY_CLIENT_ID = "client_id";
	/** The security token parameter key */
	public static final String KEY_TOKEN = "security_token";
	/** The URL parameter key */
	public static final String KEY_URL = "url";
	/** The SOAP-based authentication method value */
	public static final String VALUE_SOAP = "username-password";
	/** The OAuth2.0 authentication method value */
	public static final String VALUE_DEVICE_FLOW = "oauth2-device-flow";
	/** The API level by default */
	public static final String SOAP_API_LEVEL = "59";
	/**
	 * Derived from SOAP_API_LEVEL, so with "59" the URL ends in "/u/59"; changing the level
	 * changes the template default.
	 */
	private static final String DEFAULT_SOAP_URL = "https://login.salesforce.com/services/Soap/u/" + SOAP_API_LEVEL;

	@Override
	public ConnectionInformation createNewConnectionInformation(final String name) {
		ConnectionConfigurationBuilder confBuilder = new ConnectionConfigurationBuilder(name, getType());

		// Parameters are listed in display order. The second getCPBuilder argument is true only
		// for the password and the security token. The client ID is created disabled, so the
		// template starts out with the SOAP fields only.
		confBuilder.withKeys(SETUP_GROUP, Arrays.asList(
				// user + pw + token + URL, SOAP
				ParameterUtility.getCPBuilder(KEY_AUTH, false).withValue(VALUE_SOAP).build(),
				ParameterUtility.getCPBuilder(KEY_USER, false).build(),
				ParameterUtility.getCPBuilder(KEY_SECRET, true).build(),
				ParameterUtility.getCPBuilder(KEY_CLIENT_ID, false).disable().build(),
				ParameterUtility.getCPBuilder(KEY_TOKEN, true).build(),
				ParameterUtility.getCPBuilder(KEY_URL, false).withValue(DEFAULT_SOAP_URL).build()
		));

		ConnectionInformationBuilder infoBuilder = new ConnectionInformationBuilder(confBuilder.build());
		return infoBuilder.build();
	}

	@Override
	public void initialize() {

	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public ValidationResult validate(final ConnectionInformation information) {
		return ValidationResult.success("salesforce.test_connection.success");
	}

	@Override
	public TestResult test(final TestExecutionContext<ConnectionInformation> testExecutionContext) {
		// A null context or a null subject returns TestResult.nullable() before the configuration
		// is read, so the lines below can dereference the subject.
		if (testExecutionContext == null || testExecutionContext.getSubject() == null) {
			return TestResult.nullable();
		}

		ConnectionConfiguration config = testExecutionContext.getSubject().getConfiguration();
		// Only non-null values are copied, so connect sees unset parameters as absent keys rather
		// than as keys mapped to null.
		Map<String,String> connectionDetails = new HashMap<>();
		for (String key : config.getAllParameterKeys()) {
			if (config.getValue(key) != null) {
				connectionDetails.put(key, config.getValue(key));
			}
		}

		// A new connection object is built for each test, with null passed to its constructor.
		CachedSalesforceConnection connection = new CachedSalesforceConnection(null);
		try {
			connection.connect(connectionDetails);
			return new TestResult(TestResult.ResultType.SUCCESS, "salesforce.test_connection.success", Collections.emptyMap());
		} catch (ConnectionException e) {
			String errorMessage;
			// ApiFault carries the Salesforce error text in getExceptionMessage, so that text is
			// used in place of getMessage for those faults.
			if (ApiFault.class.isAssignableFrom(e.getClass())) {
				errorMessage = ((ApiFault) e).getExceptionMessage();
			} else {
				errorMessage = e.getMessage();
			}
			// With no text available, the result is "failure_undef" with no argument. Otherwise it
			// is "failure_other" with the message passed as an extra argument.
			if (errorMessage == null) {
				return new TestResult(TestResult.ResultType.FAILURE, "salesforce.test_connection.failure_undef",  Collections.emptyMap());
			} else {
				return new TestResult(TestResult.ResultType.FAILURE, "salesforce.test_connection.failure_other",  Collections.emptyMap(), errorMessage);
			}
		}
	}


}
