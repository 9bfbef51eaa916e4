/*
 * Opens the Salesforce query dialog the way a property table does. The query parameter's cell
 * editor is created, its editor component is clicked as a button, and the dialog appears later.
 * The tests then drive the dialog's simple editor and its advanced text editor through the
 * component tree. All Swing state is touched through onEdt, and waitFor polls for anything the
 * dialog loads or computes later. A single local Salesforce server backs the operator's connection
 * in both tests.
 */
package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce;

import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.button;
import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.find;
import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.onEdt;
import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.shownWindow;
import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value.SalesForceQueryValueCellEditor;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesforceTestOperator;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeSalesForceQuery;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.properties.tablepanel.TablePanel;
import com.solrevex.gui.tools.components.ButtonBarCardPanel;
import com.solrevex.operator.Operator;
import com.sforce.soap.partner.QueryResult;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import localservers.salesforce.SalesforceServer;

/**
 * The query dialog, opened by the cell editor of an operator's query parameter, with the Salesforce stand-in behind
 * the operator's connection.
 */
class SalesForceQueryDialogTest {

	private static SalesforceServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// An assumption in @BeforeAll skips the whole class when there is no display. In that case
		// server stays null, which is why stopServer checks it.
		assumeFalse(GraphicsEnvironment.isHeadless(), "The dialog needs a display, e.g. xvfb-run.");
		server = new SalesforceServer(0);
		// This registration is what makes instantiateValueCellEditor return the Salesforce query
		// editor for the query parameter type.
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeSalesForceQuery.class,
				SalesForceQueryValueCellEditor.class);
	}

	@AfterAll
	static void stopServer() {
		if (server != null) {
			server.close();
		}
	}

	/** Opens the dialog through the operator's query parameter editor; returns the editor. */
	private static PropertyValueCellEditor openDialog(Operator operator) throws Exception {
		PropertyValueCellEditor editor = PropertyPanel.instantiateValueCellEditor(
				operator.getParameters().getParameterType("query"), operator);
		// Builds the editor component on the event dispatch thread. The table is null and the row
		// and column are 0, since only the returned button is used.
		Component button = onEdt(() -> editor.getTableCellEditorComponent(null, operator.getParameter("query"),
				false, 0, 0));
		// The button is clicked later on the event dispatch thread instead of here. If showing the
		// dialog blocks, the test thread keeps going, and callers wait for the dialog with
		// waitFor.
		SwingUtilities.invokeLater(((JButton) button)::doClick);
		return editor;
	}

	@Test
	void simpleQueryIsBuiltFromTheServersObjectsAndReturned() throws Exception {
		SalesforceTestOperator operator = SalesforceTestOperator.connectedTo(server);
		PropertyValueCellEditor editor = openDialog(operator);
		// Polls until a showing query dialog exists and returns it, failing the test after 20
		// seconds.
		SalesForceQueryDialog dialog = waitFor("the dialog", () -> shownWindow(SalesForceQueryDialog.class));
		@SuppressWarnings("unchecked")
		JComboBox<String> objects = find(dialog.getContentPane(), JComboBox.class).get(0);
		@SuppressWarnings("unchecked")
		List<JList<String>> lists = (List<JList<String>>) (List<?>) find(dialog.getContentPane(), JList.class);
		// the operator's query is shown on the objects and fields of the server
		waitFor("the objects", () -> objects.getItemCount() == 2 && "Contact".equals(objects.getSelectedItem()));
		// The query's chosen fields, FirstName and LastName, are missing from the available list;
		// the list holds the remaining Contact fields.
		assertEquals("[AccountId, Birthdate, CreatedDate, DoNotCall, Email, Id]",
				onEdt(() -> lists.get(0).getModel().toString()));
		assertEquals(List.of("FirstName", "LastName"), onEdt(dialog::getSelectedFields));

		List<TablePanel> tables = find(dialog.getContentPane(), TablePanel.class);
		// All the edits run in order in a single task on the event dispatch thread. Returning null
		// only satisfies Callable.
		onEdt(() -> {
			objects.setSelectedItem("Account");
			// Indices 4 and 5 of Account's available fields become Name and NumberOfEmployees, as
			// the expected query below shows.
			lists.get(0).setSelectedIndices(new int[] { 4, 5 });
			button(dialog.getContentPane(), "Add").doClick();
			button(dialog.getContentPane(), "Add filter").doClick();
			TableModel filters = tables.get(0).getModel();
			// Filter row 0 takes the field, the operator and the value in columns 0, 1 and 2,
			// which gives the WHERE clause expected below.
			filters.setValueAt("NumberOfEmployees", 0, 0);
			filters.setValueAt(">", 0, 1);
			filters.setValueAt("100", 0, 2);
			button(dialog.getContentPane(), "Add sorting").doClick();
			// Only column 1 of the first sort row is set, to descending. The expected query shows
			// the field as AnnualRevenue.
			tables.get(1).getModel().setValueAt("Z - A", 0, 1);
			// Ticks the first checkbox and changes the text field showing 1000 to 5, which gives
			// LIMIT 5 in the expected query.
			find(dialog.getContentPane(), JCheckBox.class).get(0).setSelected(true);
			find(dialog.getContentPane(), JTextField.class).stream().filter(f -> "1000".equals(f.getText()))
					.findFirst().get().setText("5");
			// Card 1 is the advanced editor, where the simple choices appear as query text.
			find(dialog.getContentPane(), ButtonBarCardPanel.class).get(0).setSelectedCard(1);
			return null;
		});
		String query = "SELECT Name, NumberOfEmployees FROM Account\nWHERE (NumberOfEmployees > 100)\n"
				+ "ORDER BY AnnualRevenue DESC\nLIMIT 5";
		// The generated text puts each clause on its own line and wraps the filter in parentheses.
		waitFor("the advanced query", () -> query.equals(dialog.getAdvancedQuery()));
		// The generated query is run through the operator's own connection, so the server must
		// accept it, and its first record must be Acme.
		QueryResult answer = operator.getCachedConnection().connect().query(query);
		assertEquals("Acme", answer.getRecords()[0].getField("Name"));

		// an edited advanced query goes back to the simple editor
		onEdt(() -> {
			// Switching back to card 0 parses the edited text into the simple editor. The field
			// list becomes Name, and the filter comes back with a lower-case like.
			find(dialog.getContentPane(), RSyntaxTextArea.class).get(0).setText(
					"SELECT Name FROM Account WHERE Name LIKE 'G%'");
			find(dialog.getContentPane(), ButtonBarCardPanel.class).get(0).setSelectedCard(0);
			return null;
		});
		assertEquals(List.of("Name"), onEdt(dialog::getSelectedFields));
		assertEquals("[Name like 'G%']", onEdt(() -> dialog.getFilters().toString()));

		onEdt(() -> {
			button(dialog.getContentPane(), "Ok").doClick();
			return null;
		});
		// On Ok the query is rewritten in the simple editor's layout, so the returned text differs
		// from the text typed above.
		String confirmed = "SELECT Name FROM Account\nWHERE (Name like 'G%')";
		// The parameter changes only after Ok has been handled, hence the wait. The cell editor's
		// value must then equal it.
		waitFor("the returned query", () -> confirmed.equals(operator.getParameter("query")));
		assertEquals(confirmed, editor.getCellEditorValue());
	}

	@Test
	void queryBeyondTheSimpleEditorStaysAdvanced() throws Exception {
		SalesforceTestOperator operator = SalesforceTestOperator.connectedTo(server);
		// COUNT() is a query that the simple editor can't represent.
		operator.setParameter("query", "SELECT COUNT() FROM Contact");
		openDialog(operator);
		SalesForceQueryDialog dialog = waitFor("the dialog", () -> shownWindow(SalesForceQueryDialog.class));
		ButtonBarCardPanel cards = find(dialog.getContentPane(), ButtonBarCardPanel.class).get(0);
		// Waits until both objects are loaded before switching cards.
		waitFor("the connection", () -> find(dialog.getContentPane(), JComboBox.class).get(0).getItemCount() == 2);
		onEdt(() -> {
			cards.setSelectedCard(0);
			return null;
		});
		// Switching to the simple card with this query shows this message.
		waitFor("the error", () -> find(dialog.getContentPane(), JLabel.class).stream()
				.anyMatch(l -> "The query is valid, but the simple editor cannot show it.".equals(l.getText())));
		onEdt(() -> {
			button(dialog.getContentPane(), "Cancel").doClick();
			return null;
		});
		waitFor("the dialog to close", () -> !dialog.isShowing());
		// After Cancel, the operator's query is still the one set before the dialog opened.
		assertEquals("SELECT COUNT() FROM Contact", operator.getParameter("query"));
	}
}
