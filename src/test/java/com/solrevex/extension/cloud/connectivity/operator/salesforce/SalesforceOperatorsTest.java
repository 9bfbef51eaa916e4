/*
 * Runs the reader, writer, updater and remover operators end to end. Each test writes a connection
 * properties file, and for the writing operators an input CSV, into a temporary folder. It then
 * creates the operator through SolreVex.createOperator, sets parameters as key/value pairs and
 * calls doWork. Results are checked by reading them back with SOQL through the reader and
 * flattening the output example set to strings with rows and types. The server and connection
 * fields are reset before each test, and some tests replace connection so that later reads use
 * another login.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.button;
import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.find;
import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.onEdt;
import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.shownWindow;
import static com.solrevex.extension.cloud.connectivity.gui.GuiTestTools.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.SalesForceQueryDialog;
import com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value.SalesForceQueryValueCellEditor;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.tools.Ontology;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import localservers.salesforce.SalesforceServer;

/**
 * The Salesforce operators, created and run as the host does, against the Salesforce stand-in (a new one for each
 * test, with Accounts Acme and Globex and Contacts Ada Lovelace 003000000000003AAA of Acme, Grace Hopper of Globex
 * and Alan Turing 003000000000005AAA).
 */
class SalesforceOperatorsTest {

	/**
	 * Ids of two seeded contacts, used to update, delete and look up single records.
	 */
	private static final String ADA = "003000000000003AAA";
	private static final String ALAN = "003000000000005AAA";
	private SalesforceServer server;
	private Path connection;
	/**
	 * JUnit gives each test a fresh folder, and the connection files and in.csv are written into
	 * it.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void load() throws Exception {
		// Runs the plug-in's initPlugin once for the class, before any operator is created. The
		// null main frame makes loadPlugin skip initGui, which the dialog test calls itself.
		SolreVex.loadPlugin(null);
	}

	@BeforeEach
	void start() throws Exception {
		server = new SalesforceServer(0);
		// The connection file starts with the right password, and tests that need another login
		// overwrite this field.
		connection = connection(SalesforceServer.PASSWORD);
	}

	@AfterEach
	void stop() {
		// Closing after every test, failed or not, keeps any server from outliving its test.
		server.close();
	}

	private Path connection(String password) throws Exception {
		// The file is named after the password, so connection("wrong") writes a separate file and
		// leaves the good one in place.
		return Files.writeString(dir.resolve(password + ".properties"), "type=cloud-salesforce\nurl="
				+ server.getSoapUrl() + "\nusername=" + SalesforceServer.USERNAME + "\npassword=" + password
				+ "\nsecurity_token=" + SalesforceServer.SECURITY_TOKEN + "\n");
	}

	/**
	 * Parameters come as alternating key, value pairs: ("query", q, "batch_size", "2") sets two
	 * parameters, and an odd count runs past the array's end. A null csv means the operator gets
	 * no input.
	 */
	private Operator operator(Class<? extends Operator> cls, String csv, String... parameters) throws Exception {
		// in.csv is overwritten on each call, so only the latest operator's input is on disk.
		String in = csv == null ? null : Files.writeString(dir.resolve("in.csv"), csv).toString();
		// The host wires the connection file to the operator's connection port, or to its
		// connection_entry parameter if it has none, and the CSV to its first input that is not
		// the connection.
		Operator operator = SolreVex.createOperator(cls.getName(), connection.toString(), in);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	private ExampleSet run(Operator operator, String port) throws Exception {
		operator.doWork();
		// The port name depends on the operator: the reader delivers on output, the writer on
		// through.
		return operator.getOutputPorts().getPortByName(port).getDataOrNull(ExampleSet.class);
	}

	private List<String> read(String query) throws Exception {
		// Uses whatever connection the field holds at the time of the call, which lets a test
		// switch logins between reads.
		return rows(run(operator(SalesforceReader.class, null, "query", query), "output"));
	}

	/** @return the attribute names, then each row, values joined by '|' */
	private static List<String> rows(ExampleSet set) {
		List<Attribute> attributes = new ArrayList<>();
		// Attributes appear in the order allAttributes gives them, special ones included. In the
		// tests below the Id attribute comes last even where the query names it first.
		set.getAttributes().allAttributes().forEachRemaining(attributes::add);
		List<String> rows = new ArrayList<>(List.of(attributes.stream().map(Attribute::getName)
				.collect(Collectors.joining("|"))));
		for (Example example : set) {
			// Nominal values print as their text and numbers through String.valueOf. A missing
			// number therefore shows as NaN and a missing nominal value as ?, as the expectations
			// show.
			rows.add(attributes.stream().map(a -> a.isNominal() ? example.getNominalValue(a)
					: String.valueOf(example.getValue(a))).collect(Collectors.joining("|")));
		}
		return rows;
	}

	private static String types(ExampleSet set) {
		List<String> types = new ArrayList<>();
		// Each attribute becomes name:valueType with the host's type code, so guessed types can be
		// compared as one string.
		set.getAttributes().allAttributes().forEachRemaining(a -> types.add(a.getName() + ":" + a.getValueType()));
		return String.join(" ", types);
	}

	@Test
	void readerReadsBatchesAndSubqueriesWithGuessedTypes() throws Exception {
		// With three contacts and batch_size 2 the reader needs two batches, of 2 and 1. All three
		// rows must still arrive in ORDER BY LastName order: Hopper, Lovelace, Turing.
		ExampleSet contacts = run(operator(SalesforceReader.class, null, "query",
				"SELECT Id, FirstName, Birthdate FROM Contact ORDER BY LastName", "batch_size", "2"), "output");
		// A contact without a birthdate reads as NaN in the numeric Birthdate column.
		assertEquals(List.of("FirstName|Birthdate|Id", "Grace|NaN|003000000000004AAA", "Ada|-4.861728E12|" + ADA,
				"Alan|NaN|" + ALAN), rows(contacts));
		assertEquals("FirstName:5 Birthdate:8 Id:5", types(contacts));
		// The queried Id column becomes the id attribute of the output.
		assertEquals("Id", contacts.getAttributes().getId().getName());

		Operator reader = operator(SalesforceReader.class, null, "query",
				"SELECT Name, NumberOfEmployees, (SELECT LastName FROM Contacts) FROM Account ORDER BY Name");
		ExampleSet accounts = run(reader, "output");
		// A subquery becomes one nominal column named after the relationship, holding its records
		// as a JSON array text.
		assertEquals(List.of("Name|NumberOfEmployees|Contacts", "Acme|120.0|[{\"LastName\":\"Lovelace\"}]",
				"Globex|15.0|[{\"LastName\":\"Hopper\"}]"), rows(accounts));
		assertEquals("Name:5 NumberOfEmployees:3 Contacts:5", types(accounts));
	}

	@Test
	void readerCountsAndGivesItsColumnsAtDesignTime() throws Exception {
		// COUNT() without a field gives one row in a column named aggregation holding the count;
		// here one contact has DoNotCall set.
		assertEquals(List.of("aggregation", "1.0"), read("SELECT COUNT() FROM Contact WHERE DoNotCall = true"));

		Operator reader = operator(SalesforceReader.class, null, "query",
				"SELECT Name, NumberOfEmployees, (SELECT LastName FROM Contacts) FROM Account");
		// The empty result means no setup errors. The output metadata is already filled before any
		// doWork, with the same columns and types that the run in the test above gives.
		assertTrue(reader.transformMetaData().isEmpty());
		ExampleSetMetaData md = reader.getOutputPorts().getPortByName("output").getMetaData(ExampleSetMetaData.class);
		assertEquals("Name:5 NumberOfEmployees:3 Contacts:5", md.getAllAttributes().stream()
				.map(a -> a.getName() + ":" + a.getValueType()).collect(Collectors.joining(" ")));
	}

	@Test
	void readerReportsBadLoginBrokenQueryAndGivesEmptyResult() throws Exception {
		connection = connection("wrong");
		// A failed login reaches the user as a UserError with a short, fixed message.
		UserError login = assertThrows(UserError.class, () -> read("SELECT Name FROM Account"));
		assertEquals("Cannot read from Salesforce.", login.getMessage());
		// a connection without a security token: the user gives it with the password
		connection = Files.writeString(dir.resolve("no-token.properties"), "type=cloud-salesforce\nurl="
				+ server.getSoapUrl() + "\nusername=" + SalesforceServer.USERNAME + "\npassword="
				+ SalesforceServer.PASSWORD + SalesforceServer.SECURITY_TOKEN + "\n");
		// With no security_token key, the token appended to the password still logs in.
		assertEquals(List.of("Name", "Acme", "Globex"), read("SELECT Name FROM Account"));
		// Restores the good login so that the next failure comes from the query only.
		connection = connection(SalesforceServer.PASSWORD);
		UserError query = assertThrows(UserError.class, () -> read("SELECT Nme FROM Account"));
		// The message carries the server's error text, with a caret under the unknown column.
		assertTrue(query.getMessage().startsWith("The Salesforce query is not valid: \nSELECT Nme FROM Account\n"
				+ "       ^ \nERROR at Row:1:Column:8\nNo such column 'Nme' on entity 'Account'."), query.getMessage());
		// An empty result has no attributes at all, so rows gives a single empty header string and
		// no data rows.
		assertEquals(List.of(""), read("SELECT Id FROM Contact WHERE LastName = 'Nobody'"));
	}

	@Test
	void writerReturnsNewIdsSkippingInvalidRowsOrAllOrNone() throws Exception {
		// The second data row has no LastName, and it is the one that fails, as the missing
		// record_id below shows. The third row only lacks an Email.
		String csv = "FirstName,LastName,Email\nKatherine,Johnson,kj@example.com\nNo,,x@example.com\nDorothy,Vaughan,\n";
		// Without skip_invalid_rows one bad row fails the whole run, and the count shows nothing
		// was created: still the three seeded contacts.
		UserError error = assertThrows(UserError.class, () -> operator(SalesforceWriter.class, csv).doWork());
		assertTrue(error.getMessage().startsWith("Salesforce did not create a record: "), error.getMessage());
		assertEquals(List.of("aggregation", "3.0"), read("SELECT COUNT() FROM Contact"));

		// skip_invalid_rows writes the good rows, and the subset filter sends only LastName and
		// Email, while FirstName still passes through to the output.
		Operator writer = operator(SalesforceWriter.class, csv, "skip_invalid_rows", "true",
				"attribute_filter_type", "subset", "attributes", "LastName|Email");
		assertNotNull(writer.getParameters().getParameterType("connection_entry"));
		ExampleSet written = run(writer, "through");
		List<String> rows = rows(written);
		assertEquals("FirstName|LastName|Email|record_id", rows.get(0));
		// record_id is appended as the last column and made the id attribute.
		assertEquals("record_id", written.getAttributes().getId().getName());
		assertTrue(rows.get(2).endsWith("|x@example.com|?"), rows.get(2));
		// The last field of the Vaughan row is its new id, and reading that id back proves the
		// record exists.
		String vaughan = rows.get(3).substring(rows.get(3).lastIndexOf('|') + 1);
		assertEquals(List.of("LastName", "Vaughan"), read("SELECT LastName FROM Contact WHERE Id = '" + vaughan + "'"));
		// Three seeded contacts plus two written rows give five.
		assertEquals(List.of("aggregation", "5.0"), read("SELECT COUNT() FROM Contact"));

		// readCsv makes a column named Id the id attribute. With include_special_attributes that
		// attribute would be sent, and the writer refuses it.
		UserError id = assertThrows(UserError.class, () -> operator(SalesforceWriter.class, "Id,LastName\n" + ADA
				+ ",Lovelace\n", "include_special_attributes", "true").doWork());
		assertEquals("The input has an id attribute; the record ids go to the new attribute record_id.", id.getMessage());
	}

	@Test
	void updaterUpdatesByIdAndClearsMissingValues() throws Exception {
		// The empty Email becomes a missing value, and the update clears that field. LastName,
		// which is not in the input, keeps its value.
		operator(SalesforceUpdater.class, "Id,FirstName,Email\n" + ADA + ",Augusta,\n").doWork();
		assertEquals(List.of("FirstName|LastName|Email", "Augusta|Lovelace|?"),
				read("SELECT FirstName, LastName, Email FROM Contact WHERE Id = '" + ADA + "'"));
	}

	@Test
	void removerDeletesById() throws Exception {
		// Deleting Alan leaves only Hopper and Lovelace.
		operator(SalesforceRemover.class, "Id\n" + ALAN + "\n").doWork();
		assertEquals(List.of("LastName", "Hopper", "Lovelace"), read("SELECT LastName FROM Contact ORDER BY LastName"));
	}

	@Test
	void updaterAndRemoverNeedTheIdAttribute() throws Exception {
		// Without a column named Id the CSV has no id attribute, so each operator stops with its
		// own message.
		UserError update = assertThrows(UserError.class,
				() -> operator(SalesforceUpdater.class, "Name,Email\nAda,a@example.com\n").doWork());
		assertEquals("The input needs an id attribute with the record ids.", update.getMessage());
		UserError remove = assertThrows(UserError.class,
				() -> operator(SalesforceRemover.class, "Name\nAda\n").doWork());
		assertEquals("The input needs an id attribute with the ids of the records to delete.", remove.getMessage());
	}

	@Test
	void queryParameterOpensTheDialogThroughItsRegisteredEditor() throws Exception {
		// The test is skipped, not failed, on machines without a display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "The dialog needs a display, e.g. xvfb-run.");
		// loadPlugin(null) did not call initGui, so the editors for the query parameter are set up
		// here.
		PluginInitCloudConnectivity.initGui(null);
		Operator reader = operator(SalesforceReader.class, null, "query", "SELECT Name FROM Account");
		PropertyValueCellEditor editor = PropertyPanel.instantiateValueCellEditor(
				reader.getParameters().getParameterType("query"), reader);
		assertInstanceOf(SalesForceQueryValueCellEditor.class, editor);
		// The component is built on the event thread, and for this editor it is the button that
		// opens the dialog.
		JButton edit = (JButton) onEdt(() -> editor.getTableCellEditorComponent(null, "SELECT Name FROM Account",
				false, 0, 0));
		// The click is only queued, not awaited, since it opens the query dialog. The test then
		// polls for the window instead.
		SwingUtilities.invokeLater(edit::doClick);
		SalesForceQueryDialog dialog = waitFor("the dialog", () -> shownWindow(SalesForceQueryDialog.class));
		// The dialog's syntax text area must show the parameter's query.
		waitFor("the query", () -> "SELECT Name FROM Account".equals(
				find(dialog.getContentPane(), RSyntaxTextArea.class).get(0).getText()));
		onEdt(() -> {
			// Ok closes the dialog, and the editor's value must then equal the query it showed.
			button(dialog.getContentPane(), "Ok").doClick();
			return null;
		});
		waitFor("the returned query", () -> "SELECT Name FROM Account".equals(editor.getCellEditorValue()));
	}
}
