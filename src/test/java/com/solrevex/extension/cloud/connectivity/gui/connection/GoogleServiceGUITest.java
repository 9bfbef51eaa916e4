/*
 * Checks the Google connection GUI in two ways. The first test changes model parameters and reads
 * whether labels are visible, since label visibility is how the panel shows or hides each field.
 * The second test drives a token request end to end on a real display. A button click opens a
 * consent dialog, then an access scopes dialog, then an option pane with a sign-in address. The
 * test signs in at the local server, types the code back, and reads the token from the model. The
 * server is started once for the class.
 */
package com.solrevex.extension.cloud.connectivity.gui.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.extension.cloud.connectivity.gui.dialog.google.OAuthAccessScopesDialog;
import com.solrevex.extension.cloud.connectivity.gui.dialog.google.OAuthConsentDialog;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleOAuth;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import localservers.google.GoogleServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Google connection GUI: the fields it shows for a token or a service account, and how a token is requested
 * (consent, access scopes, sign-in at the Google stand-in).
 */
class GoogleServiceGUITest {

	/**
	 * Shared by both tests; it is started before them and closed after them.
	 */
	private static GoogleServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = GoogleServiceConnectionTest.startGoogle();
	}

	@AfterAll
	static void stopServer() {
		// Clears every system property named by the server's settings keys, so later test classes
		// don't see them after the server is closed.
		server.settings().keySet().forEach(System::clearProperty);
		server.close();
	}

	private static GoogleServiceGUI gui() {
		return new GoogleServiceGUI(null, new GoogleServiceConnectionConfigurator().createNewConnectionInformation("google"),
				null, true);
	}

	/**
	 * Recursive search filtered by a predicate. Only descendants of the container are tested,
	 * never the container itself, and they are visited in pre-order.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type, Predicate<T> condition) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && condition.test(type.cast(component))) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type, condition));
			}
		}
		return found;
	}

	private static boolean labelShown(JComponent panel, String text) throws Exception {
		// An empty invokeAndWait returns only after the events already queued on the event
		// dispatch thread have run, such as updates from a parameter change. Only then is the
		// label read.
		SwingUtilities.invokeAndWait(() -> { });
		// get(0) throws IndexOutOfBoundsException when no label has exactly this text.
		return find(panel, JLabel.class, l -> text.equals(l.getText())).get(0).isVisible();
	}

	@Test
	void fieldsFollowTokenOrServiceAccount() throws Exception {
		GoogleServiceGUI gui = gui();
		JComponent panel = gui.getComponent();
		ConnectionParameterGroupModel group = gui.getConnectionModel().getParameterGroups().get(0);
		assertTrue(labelShown(panel, "Access token"));
		assertFalse(labelShown(panel, "Service account key"));
		assertFalse(labelShown(panel, "Access scopes"));
		// the token's scopes (Google Storage for a token without any) need the project
		assertTrue(labelShown(panel, "Project ID"));

		// Ticking use_service_account hides the token field and shows the service account key and
		// access scopes fields.
		group.getParameter("use_service_account").setValue("true");
		assertFalse(labelShown(panel, "Access token"));
		assertTrue(labelShown(panel, "Service account key"));
		assertTrue(labelShown(panel, "Access scopes"));
		// With the service account scopes set to "R", the project field is hidden.
		group.getParameter("access_scopes").setValue("R");
		assertFalse(labelShown(panel, "Project ID"));
		// unticked, the token's scopes count again
		group.getParameter("use_service_account").setValue("false");
		assertTrue(labelShown(panel, "Project ID"));
	}

	/** waits for a shown window of the type and gives it */
	private static <T extends Window> T shown(Class<T> type, Predicate<T> condition) throws Exception {
		// Polls every 50 ms for up to 200 rounds, about 10 seconds. Each round checks every open
		// window for the type, whether it is showing, and the condition.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing() && condition.test(type.cast(window))) {
					return type.cast(window);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No " + type.getSimpleName() + " is shown");
	}

	private static void click(Container container, String text) throws Exception {
		// Clicks the first button with exactly this text on the event dispatch thread and waits
		// until its listeners have run. get(0) fails when no button matches.
		SwingUtilities.invokeAndWait(() -> find(container, AbstractButton.class, b -> text.equals(b.getText())).get(0).doClick());
	}

	@Test
	void tokenIsRequestedWithConsentFirstThenChosenScopes() throws Exception {
		// Without a display the test is skipped rather than failed, because real dialogs have to
		// be shown.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a screen (CI runs the tests under xvfb-run)");
		GoogleServiceGUI gui = gui();
		JComponent panel = gui.getComponent();
		// Uses invokeLater rather than invokeAndWait. If the click blocks while its dialogs are
		// open, the test thread stays free to find and drive them.
		SwingUtilities.invokeLater(() -> find(panel, AbstractButton.class, b -> "Request token".equals(b.getText())).get(0).doClick());

		OAuthConsentDialog consent = shown(OAuthConsentDialog.class, w -> true);
		// Before the agreement button is clicked, every Accept button is disabled and the access
		// scopes dialog is not yet showing.
		assertTrue(find(consent, AbstractButton.class, b -> "Accept".equals(b.getText())).stream().noneMatch(Component::isEnabled));
		assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof OAuthAccessScopesDialog && w.isShowing()));
		click(consent, "I agree that this connection reads and writes my Google data within the access scopes I choose.");
		click(consent, "Accept");

		// a token without scopes stands for Google Storage; choose Google Drive instead
		OAuthAccessScopesDialog scopes = shown(OAuthAccessScopesDialog.class, w -> true);
		// The first click turns off the storage scope offered for a token without scopes, and the
		// second click turns on Drive.
		click(scopes, "Google Storage Read and Write");
		click(scopes, "Google Drive Read and Write");
		click(scopes, "Ok");

		// the sign-in address asks for the chosen scope; the code it gives is entered
		Window signIn = shown(Window.class, w -> !find(w, JOptionPane.class, p -> true).isEmpty());
		List<JTextField> fields = find(signIn, JTextField.class, f -> true);
		// The read-only text field holds the sign-in address, and the editable field is where the
		// code goes.
		String address = fields.stream().filter(f -> !f.isEditable()).findFirst().get().getText();
		assertTrue(address.contains("auth/drive") && !address.contains("devstorage"), address);
		// Signs in at the local server with that address and gets back the code it issues.
		String code = GoogleServiceConnectionTest.signIn(server, address);
		SwingUtilities.invokeAndWait(() -> fields.stream().filter(JTextField::isEditable).findFirst().get().setText(code));
		// The OK button is found by the look and feel's own label text, so the search matches
		// whatever label the UIManager provides.
		click(signIn, UIManager.getString("OptionPane.okButtonText"));

		// Lets the event dispatch thread finish handling OK before the token is read from the
		// model.
		SwingUtilities.invokeAndWait(() -> { });
		String token = gui.getConnectionModel().getParameterGroups().get(0).getParameter("access_token").getValue();
		// The token now in the model must carry exactly the scopes chosen in the dialog, which
		// extract to "W".
		assertEquals("W", GoogleOAuth.extractAccessScopesFromUserToken(token));
	}
}
