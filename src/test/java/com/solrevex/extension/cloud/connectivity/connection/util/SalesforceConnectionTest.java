/*
 * Tests Salesforce connections against a local SalesforceServer that starts before all tests and
 * closes after them. The handler's test checks username, password and token logins, including a
 * wrong password and a token without a value. The parameter label shown in the window is checked.
 * A full OAuth device flow is then driven through the connection GUI: switch the auth method, open
 * the dialog, fetch a code, approve it with a direct HTTP form post, and refresh until the refresh
 * token lands in the model. The resulting connection must then pass the handler's test.
 */
package com.solrevex.extension.cloud.connectivity.connection.util;

import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.button;
import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.find;
import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.onEdt;
import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.shownWindow;
import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.DeviceFlowDialog;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.SalesforceConnectionGUIProvider;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesforceTestOperator;

import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import localservers.salesforce.SalesforceServer;

/**
 * Salesforce connections, made in their GUI and tested by their handler against the Salesforce stand-in.
 */
class SalesforceConnectionTest {

	/**
	 * One handler serves every test; it keeps nothing between calls that these tests rely on.
	 */
	private static final SalesforceConnectionHandler HANDLER = new SalesforceConnectionHandler();
	private static SalesforceServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = new SalesforceServer(0);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@Test
	void usernamePasswordAndTokenAreTested() {
		TestResult result = HANDLER.test(new TestExecutionContext<>(SalesforceTestOperator.connection(server,
				SalesforceServer.PASSWORD)));
		assertEquals(TestResult.ResultType.SUCCESS, result.getType(), result.getMessage());
		assertEquals("Connection to Salesforce was successful.", result.getMessage());
		// The expected text is the handler's failure prefix followed by the server's own error
		// message.
		result = HANDLER.test(new TestExecutionContext<>(SalesforceTestOperator.connection(server, "wrong")));
		assertEquals(TestResult.ResultType.FAILURE, result.getType());
		assertEquals("Connection to Salesforce failed: Invalid username, password, security token; or user locked out.",
				result.getMessage());
	}

	@Test
	void tokenWithoutValueIsLeftOut() {
		// The token is appended to the password and the token itself is null. The login must still
		// succeed, so a missing token must not be sent as a value.
		TestResult result = HANDLER.test(new TestExecutionContext<>(SalesforceTestOperator.connection(server,
				SalesforceServer.PASSWORD + SalesforceServer.SECURITY_TOKEN, null)));
		assertEquals(TestResult.ResultType.SUCCESS, result.getType(), result.getMessage());
	}

	@Test
	void windowShowsTheParameterLabels() {
		assertEquals("Security token", ConnectionI18N.getParameterName("cloud_connectivity:cloud-salesforce", "basic",
				"security_token", "security_token"));
	}

	@Test
	void deviceFlowDialogGetsTheRefreshTokenOfTheConnection() throws Exception {
		// The test is skipped rather than failed when no display exists.
		assumeFalse(GraphicsEnvironment.isHeadless(), "The dialog needs a display, e.g. xvfb-run.");
		AbstractConnectionGUI gui = new SalesforceConnectionGUIProvider().edit(null,
				HANDLER.createNewConnectionInformation("salesforce"), null, true);
		ConnectionModel model = gui.getConnectionModel();
		onEdt(() -> {
			// Index 1 of the first combo box is the device-flow method. Selecting it must switch
			// the auth_method value, disable the password and enable the client ID, as checked
			// below.
			find(gui.getComponent(), JComboBox.class).get(0).setSelectedIndex(1);
			return null;
		});
		assertEquals("oauth2-device-flow", model.getParameter("basic", "auth_method").getValue());
		assertFalse(model.getParameter("basic", "password").isEnabled());
		assertTrue(model.getParameter("basic", "client_id").isEnabled());

		// The button is clicked later on the event thread, so this thread is free to wait for the
		// dialog even if the click blocks while the dialog is open.
		SwingUtilities.invokeLater(button(gui.getComponent(), "Request token")::doClick);
		DeviceFlowDialog dialog = waitFor("the device flow dialog", () -> shownWindow(DeviceFlowDialog.class));
		List<JTextField> fields = find(dialog.getContentPane(), JTextField.class);
		onEdt(() -> {
			// The dialog's text fields in order are: client ID, server URL, verification link, and
			// the user code that arrives after "Get code".
			fields.get(0).setText(SalesforceServer.CLIENT_ID);
			fields.get(1).setText(server.getBaseUrl());
			button(dialog.getContentPane(), "Get code").doClick();
			return null;
		});
		// The code is filled in asynchronously; waitFor polls until the field is no longer empty.
		String code = waitFor("the code", () -> fields.get(3).getText().isEmpty() ? null : fields.get(3).getText());
		// the user signs in at the verification link and enters the code
		String form = "user_code=" + code + "&username=" + URLEncoder.encode(SalesforceServer.USERNAME,
				StandardCharsets.UTF_8) + "&password=" + SalesforceServer.PASSWORD;
		// This plays the user approving the code at the verification link: a form post with the
		// code and the login, whose body is shown if the status is not 200.
		HttpResponse<String> approval = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
				fields.get(2).getText())).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, approval.statusCode(), approval.body());
		onEdt(() -> {
			button(dialog.getContentPane(), "Refresh").doClick();
			return null;
		});
		// The refresh token is stored in the security_token parameter. The wait ends once that
		// value is no longer null, then the URL must match and the dialog must have closed.
		waitFor("the refresh token", () -> model.getParameter("basic", "security_token").getValue());
		assertEquals(server.getBaseUrl(), model.getParameter("basic", "url").getValue());
		assertFalse(dialog.isShowing());

		// The model built through the GUI must form a working connection, not just be filled in.
		TestResult result = HANDLER.test(new TestExecutionContext<>(model.toConnectionInformation()));
		assertEquals(TestResult.ResultType.SUCCESS, result.getType(), result.getMessage());
	}
}
