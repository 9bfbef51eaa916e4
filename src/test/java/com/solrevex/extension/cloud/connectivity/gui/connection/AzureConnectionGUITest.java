/*
 * Creates the Azure Blob and Gen2 connection GUIs through the GUI registry and inspects their
 * Swing component trees. Each test runs entirely inside SwingUtilities.invokeAndWait, so building
 * the components, changing selections and asserting on them all happen in order on the event
 * dispatch thread. The gui helper registers a provider for the handler's type and then asks the
 * registry for that type. The same handler can therefore yield an editable GUI and a read-only GUI
 * one after the other.
 */
package com.solrevex.extension.cloud.connectivity.gui.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.extension.cloud.connectivity.operator.azure.AzureConnections;
import com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage.AzureBlobstorageConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.azure.gen2.AzureGen2ConnectionConfigurator;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The Azure connection GUIs, made by their registered providers from a connection, on the event dispatch thread.
 */
class AzureConnectionGUITest {

	private static AbstractConnectionGUI gui(ConnectionAdapterHandler<?> handler, ConnectionGUIProvider provider, boolean editable) {
		// The GUI is built by whatever provider the registry returns for the type after this
		// registration, from a connection made with no extra values.
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(provider, handler.getType());
		return ConnectionGUIRegistry.INSTANCE.getGUIProvider(handler.getType())
				.edit(null, AzureConnections.connection(handler, Map.of()), null, editable);
	}

	/**
	 * Depth-first search that also tests the root component itself. Matches come in pre-order,
	 * with a parent before its children and siblings in getComponents order.
	 */
	private static <T extends Component> List<T> find(Component component, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	private static boolean labelVisible(JComponent panel, String name) {
		// Reports the visibility of the first label whose text equals name. If no label has that
		// text, orElseThrow fails the test, so a missing label is never taken for a hidden one.
		return find(panel, JLabel.class).stream().filter(l -> name.equals(l.getText())).findFirst().orElseThrow().isVisible();
	}

	@Test
	void blobGuiChoosesTheEndpointProtocolWhenEditable() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			AzureBlobstorageConnectionConfigurator handler = new AzureBlobstorageConnectionConfigurator();
			AbstractConnectionGUI gui = gui(handler, AzureBlobConnectionGUI::new, true);
			@SuppressWarnings("unchecked")
			JComboBox<String> endpoint = find(gui.getComponent(), JComboBox.class).get(0);
			assertArrayEquals(new String[]{"https", "http"}, new String[]{endpoint.getItemAt(0), endpoint.getItemAt(1)});
			endpoint.setSelectedItem("http");
			// Selecting a protocol in the combo box writes it straight through to the basic
			// endpoint parameter, with no extra event handling needed.
			assertEquals("http", gui.getConnectionModel().getParameter("basic", "endpoint").getValue());

			// A read-only GUI for the same handler has no combo box at all, so the protocol can't
			// be changed there.
			assertTrue(find(gui(handler, AzureBlobConnectionGUI::new, false).getComponent(), JComboBox.class).isEmpty());
		});
	}

	@Test
	void gen2GuiShowsTheFieldsOfTheChosenAuthorization() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			AbstractConnectionGUI gui = gui(new AzureGen2ConnectionConfigurator(), AzureGen2ConnectionGUI::new, true);
			JComponent panel = gui.getComponent();
			ConnectionModel model = gui.getConnectionModel();
			// Under the default authorization the client_id and tenant_id labels are visible and
			// the account_key label is hidden.
			assertTrue(labelVisible(panel, "client_id") && labelVisible(panel, "tenant_id"));
			assertFalse(labelVisible(panel, "account_key"));

			// Choosing shared key in the first combo box changes both which labels are visible and
			// which model parameters are enabled.
			find(panel, JComboBox.class).get(0).setSelectedItem(AzureGen2ConnectionConfigurator.AUTHORIZATION_METHOD_SHARED_KEY);
			assertTrue(labelVisible(panel, "account_key") && model.getParameter("basic", "account_key").isEnabled());
			assertFalse(labelVisible(panel, "client_id") || model.getParameter("basic", "client_key").isEnabled());
		});
	}
}
