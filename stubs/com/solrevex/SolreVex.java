// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.gui.MainFrame;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ConnectionInformationMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.Ontology;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The host program's main class. It does the host's part and no more: it loads the plug-in (calls
 * its initializer's initPlugin, and initGui when a window is asked for), then runs one operator or
 * opens one window:
 * <pre>
 * run &lt;operator class&gt; [--connection &lt;file.properties&gt;] [--in &lt;local file&gt;] [--out &lt;local file&gt;] [key=value ...]
 * gui &lt;connection type&gt; [--connection &lt;file.properties&gt;]
 * gui soql &lt;query&gt;
 * gui browse &lt;connection file&gt; &lt;operator class&gt;
 * suggest &lt;operator class&gt; &lt;parameter&gt; [--connection &lt;file.properties&gt;]
 * </pre>
 */
public class SolreVex {

	/** The initializer of the plug-in, as its manifest names it. */
	public static final String PLUGIN_INIT = "com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity";

	public static void main(String[] args) throws Exception {
		if (args.length >= 2 && "run".equals(args[0])) {
			loadPlugin(null);
			System.exit(run(args));
		} else if (args.length >= 2 && "gui".equals(args[0])) {
			gui(args);
		} else if (args.length >= 3 && "suggest".equals(args[0])) {
			loadPlugin(null);
			Operator operator = createOperator(args[1], option(args, "--connection"), null);
			// as the parameter's editor does when the user opens its list
			System.out.println(((ParameterTypeSuggestion) operator.getParameters().getParameterType(args[2]))
					.getSuggestionProvider().getSuggestions(operator, null));
			System.exit(0);
		} else {
			System.err.println("usage: run <operator class> [--connection <file>] [--in <file>] [--out <file>] [key=value ...]\n"
					+ "       gui <connection type> [--connection <file>] | gui soql <query> | gui browse <connection file> <operator class>\n"
					+ "       suggest <operator class> <parameter> [--connection <file>]");
			System.exit(2);
		}
	}

	/**
	 * Loads the plug-in: calls its initPlugin, and its initGui if a main frame is given.
	 */
	public static void loadPlugin(MainFrame mainFrame) throws Exception {
		Class<?> init = Class.forName(PLUGIN_INIT);
		try {
			init.getMethod("initPlugin").invoke(null);
			if (mainFrame != null) {
				init.getMethod("initGui", MainFrame.class).invoke(null, mainFrame);
			}
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * Creates the operator, hands it the connection and the input, sets its parameters, runs it and
	 * prints what came out.
	 *
	 * @return 0 if it ran, 1 if it failed
	 */
	static int run(String[] args) throws Exception {
		String outFile = option(args, "--out");
		Operator operator = createOperator(args[1], option(args, "--connection"), option(args, "--in"));
		for (int i = 2; i < args.length; i++) {
			if (args[i].startsWith("--")) {
				i++;
			} else if (args[i].contains("=")) {
				operator.setParameter(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
			}
		}
		for (ProcessSetupError error : operator.transformMetaData()) {
			System.out.println("setup: " + error.getMessage());
		}
		if (operator instanceof OperatorChain) {
			ExecutionUnit unit = ((OperatorChain) operator).getSubprocess(0);
			unit.setBody(u -> {
				for (OutputPort source : u.getInnerSources().getAllPorts()) {
					System.out.println("inner process got " + source.getName() + ": " + describe(source.getAnyDataOrNull())
							+ "  macros " + operator.getProcess().getMacroHandler().getMacros());
				}
				int n = Math.min(u.getInnerSources().getNumberOfPorts(), u.getInnerSinks().getNumberOfPorts());
				for (int i = 0; i < n; i++) {
					u.getInnerSinks().getPortByIndex(i).receive(u.getInnerSources().getPortByIndex(i).getAnyDataOrNull());
				}
			});
		}
		try {
			operator.doWork();
			printOutputs(operator, outFile);
		} catch (OperatorException e) {
			System.out.println("error: " + e.getMessage());
			return 1;
		}
		operator.getProcess().getMacroHandler().getMacros().forEach((k, v) -> System.out.println("macro " + k + " = " + v));
		return 0;
	}

	/**
	 * Prints what the operator's output ports hold; a file is saved to the out file where one is given.
	 */
	private static void printOutputs(Operator operator, String outFile) throws OperatorException, IOException {
		for (OutputPort port : operator.getOutputPorts().getAllPorts()) {
			Object data = port.getAnyDataOrNull();
			if (data instanceof FileObject && outFile != null) {
				try (InputStream in = ((FileObject) data).openStream()) {
					Files.copy(in, Paths.get(outFile), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
				System.out.println(port.getName() + ": saved to " + outFile);
			} else if (data != null && !(data instanceof ConnectionInformation)) {
				System.out.println(port.getName() + ": " + describe(data));
			}
		}
	}

	/**
	 * Creates an operator as the host does and hands it the connection and the input file.
	 */
	public static Operator createOperator(String className, String connectionFile, String inFile) throws Exception {
		Class<? extends Operator> cls = Class.forName(className).asSubclass(Operator.class);
		Operator operator = new OperatorDescription(cls.getSimpleName(), cls).createOperatorInstance();
		operator.getParameters();
		Operator host = new Operator(new OperatorDescription("host", Operator.class));
		if (connectionFile != null) {
			ConnectionInformation connection = new RepositoryLocation(connectionFile).loadConnection();
			InputPort port = operator.getInputPorts().getPortByName("connection");
			if (port == null) {
				operator.setParameter("connection_entry", connectionFile);
			} else {
				OutputPort source = host.getOutputPorts().createPort("connection");
				source.connectTo(port);
				source.deliverMD(new ConnectionInformationMetaData(connection.getConfiguration()));
				source.deliver(connection);
			}
		}
		if (inFile != null) {
			InputPort port = operator.getInputPorts().getAllPorts().stream()
					.filter(p -> !"connection".equals(p.getName())).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("The operator has no input port for --in"));
			OutputPort source = host.getOutputPorts().createPort("in");
			source.connectTo(port);
			Object data = port.getName().contains("example") || "input".equals(port.getName()) ? readCsv(Paths.get(inFile)) : localFile(Paths.get(inFile));
			source.deliverMD(new MetaData(data.getClass()));
			source.deliver(data);
		}
		return operator;
	}

	/**
	 * A local file as the host hands it on: a file object whose file is that file.
	 */
	static FileObject localFile(Path file) {
		return new FileObject() {

			@Override
			public InputStream openStream() throws OperatorException {
				try {
					return Files.newInputStream(file);
				} catch (IOException e) {
					throw new OperatorException("Cannot read " + file + ": " + e.getMessage(), e);
				}
			}

			@Override
			public java.io.File getFile() {
				return file.toFile();
			}

			@Override
			public long getLength() {
				return file.toFile().length();
			}
		};
	}

	/**
	 * Reads a CSV file with a header row into an example set: a column whose values are all numbers
	 * is numerical, else nominal; an empty value is missing. A column named Id is the id attribute.
	 */
	static ExampleSet readCsv(Path file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isEmpty()) {
				rows.add(line.split(",", -1));
			}
		}
		String[] header = rows.remove(0);
		List<Attribute> attributes = new ArrayList<>();
		for (int c = 0; c < header.length; c++) {
			final int column = c;
			boolean numeric = rows.stream().allMatch(r -> r[column].isEmpty() || r[column].matches("-?\\d+(\\.\\d+)?"));
			attributes.add(AttributeFactory.createAttribute(header[c], numeric ? Ontology.REAL : Ontology.POLYNOMINAL));
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (String[] row : rows) {
			double[] values = new double[header.length];
			for (int c = 0; c < header.length; c++) {
				Attribute attribute = attributes.get(c);
				values[c] = row[c].isEmpty() ? Double.NaN : attribute.isNominal()
						? attribute.getMapping().mapString(row[c]) : Double.parseDouble(row[c]);
			}
			builder.addRow(values);
		}
		attributes.stream().filter(a -> "Id".equals(a.getName())).forEach(a -> builder.withRole(a, Attributes.ID_NAME));
		return builder.build();
	}

	/**
	 * A short description of data: a file's size, an example set's rows, a collection's entries.
	 */
	static String describe(Object data) throws OperatorException {
		if (data instanceof FileObject) {
			return "file of " + ((FileObject) data).getLength() + " bytes";
		} else if (data instanceof ExampleSet) {
			ExampleSet set = (ExampleSet) data;
			StringBuilder text = new StringBuilder("example set of " + set.size() + " rows\n");
			List<Attribute> attributes = new ArrayList<>();
			Iterator<Attribute> it = set.getAttributes().allAttributes();
			it.forEachRemaining(attributes::add);
			text.append("  ").append(attributes).append('\n');
			for (Example example : set) {
				List<String> values = new ArrayList<>();
				for (Attribute attribute : attributes) {
					values.add(attribute.isNominal() ? example.getNominalValue(attribute)
							: String.valueOf(example.getValue(attribute)));
				}
				text.append("  ").append(values).append('\n');
			}
			return text.toString().trim();
		} else if (data instanceof List) {
			List<String> entries = new ArrayList<>();
			for (Object entry : (List<?>) data) {
				entries.add(describe(entry));
			}
			return ((List<?>) data).size() + " collected: " + entries;
		}
		return String.valueOf(data);
	}

	private static void gui(String[] args) throws Exception {
		MainFrame mainFrame = new MainFrame();
		loadPlugin(mainFrame);
		if ("soql".equals(args[1])) {
			String query = args.length > 2 ? args[2] : "";
			Class<?> editor = Class.forName("com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.SalesForceQueryDialog");
			System.out.println("opening the query dialog with " + query + " (" + editor.getSimpleName() + ")");
			Operator operator = createOperator("com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesforceReader",
					option(args, "--connection"), null);
			operator.setParameter("query", query);
			ParameterType type = operator.getParameters().getParameterType("query");
			javax.swing.table.TableCellEditor cellEditor = com.solrevex.gui.properties.PropertyPanel
					.instantiateValueCellEditor(type, operator);
			javax.swing.JTable table = new javax.swing.JTable(1, 1);
			// the user clicks the editor's button in the parameter table: it opens the (modal) query dialog
			javax.swing.SwingUtilities.invokeAndWait(((javax.swing.AbstractButton) cellEditor
					.getTableCellEditorComponent(table, query, true, 0, 0))::doClick);
			System.out.println("query: " + cellEditor.getCellEditorValue());
			System.exit(0);
		} else if ("browse".equals(args[1])) {
			Operator operator = createOperator(args[3], args[2], null);
			ParameterTypeRemoteFile type = operator.getParameters().getParameterTypes().stream()
					.filter(t -> t instanceof ParameterTypeRemoteFile).map(t -> (ParameterTypeRemoteFile) t)
					.findFirst().orElseThrow(() -> new IllegalArgumentException("The operator has no remote file parameter"));
			RemoteFileSystemView view = type.getFileSystemView();
			view.checkFileSystemAvailability();
			ListingView listing = new ListingView(view);
			JFileChooser chooser = new JFileChooser(listing) {

				private static final long serialVersionUID = 1L;

				@Override
				public void setCurrentDirectory(java.io.File dir) {
					super.setCurrentDirectory(listing.remote(dir));
				}
			};
			chooser.setCurrentDirectory(view.getRootDirectory());
			chooser.setFileSelectionMode(type.getFileSelectionMode());
			if (chooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
				System.out.println("chosen: " + view.getNormalizedPathName(chooser.getSelectedFile()));
			}
			System.exit(0);
		} else {
			String type = args[1].contains(":") ? args[1] : "cloud_connectivity:" + args[1];
			String file = option(args, "--connection");
			ConnectionInformation connection = file != null ? new RepositoryLocation(file).loadConnection()
					: ConnectionHandlerRegistry.getInstance().getHandler(type).createNewConnectionInformation("new connection");
			JDialog dialog = new JDialog(mainFrame, "Connection " + connection.getConfiguration().getName(), true);
			AbstractConnectionGUI gui = ConnectionGUIRegistry.INSTANCE.getGUIProvider(type).edit(dialog, connection,
					file == null ? null : new RepositoryLocation(file), true);
			JLabel result = new JLabel(" ");
			JButton test = new JButton("Test connection");
			test.addActionListener(e -> {
				String text = ConnectionHandlerRegistry.getInstance().getHandler(type)
						.test(new TestExecutionContext<>(gui.getConnectionModel().toConnectionInformation())).toString();
				result.setText(text);
				System.out.println("test: " + text);
			});
			JPanel buttons = new JPanel(new BorderLayout());
			buttons.add(result, BorderLayout.CENTER);
			buttons.add(test, BorderLayout.EAST);
			dialog.getContentPane().add(gui.getComponent(), BorderLayout.CENTER);
			dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			System.exit(0);
		}
	}

	/**
	 * The chooser's view of a remote file system. The chooser interrupts a listing that it no longer
	 * needs; the listing runs in a thread of its own, so such an interrupt does not abort the request.
	 * Swing hands back a folder that was double-clicked as a local file of the same path; the view
	 * answers for it with the remote file it listed, and for an empty path with the root.
	 */
	private static final class ListingView extends javax.swing.filechooser.FileSystemView {

		private final RemoteFileSystemView view;
		private final java.util.Map<String, java.io.File> listed = new java.util.concurrent.ConcurrentHashMap<>();

		ListingView(RemoteFileSystemView view) {
			this.view = view;
		}

		java.io.File remote(java.io.File file) {
			if (file == null) {
				return null;
			}
			return file.getPath().isEmpty() ? view.getRootDirectory() : listed.getOrDefault(file.getPath(), file);
		}

		@Override
		public java.io.File[] getFiles(java.io.File dir, boolean useFileHiding) {
			java.util.concurrent.FutureTask<java.io.File[]> listing = new java.util.concurrent.FutureTask<>(
					() -> view.getFiles(dir, useFileHiding));
			new Thread(listing, "remote listing").start();
			try {
				java.io.File[] files = listing.get();
				for (java.io.File file : files) {
					listed.put(file.getPath(), file);
				}
				return files;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return new java.io.File[0];
			} catch (java.util.concurrent.ExecutionException e) {
				throw new IllegalStateException(e.getCause());
			}
		}

		@Override
		public java.io.File createNewFolder(java.io.File containingDir) throws IOException {
			return view.createNewFolder(containingDir);
		}

		@Override
		public java.io.File[] getRoots() {
			return view.getRoots();
		}

		@Override
		public java.io.File getHomeDirectory() {
			return view.getHomeDirectory();
		}

		@Override
		public java.io.File getDefaultDirectory() {
			return view.getDefaultDirectory();
		}

		@Override
		public boolean isRoot(java.io.File file) {
			return view.isRoot(file);
		}

		@Override
		public Boolean isTraversable(java.io.File file) {
			return view.isTraversable(remote(file));
		}

		@Override
		public String getSystemDisplayName(java.io.File file) {
			return view.getSystemDisplayName(file);
		}

		@Override
		public javax.swing.Icon getSystemIcon(java.io.File file) {
			return view.getSystemIcon(remote(file));
		}

		@Override
		public java.io.File createFileObject(java.io.File dir, String filename) {
			return view.createFileObject(dir, filename);
		}

		@Override
		public java.io.File createFileObject(String path) {
			return view.createFileObject(path);
		}

		@Override
		public java.io.File getParentDirectory(java.io.File dir) {
			return remote(view.getParentDirectory(remote(dir)));
		}
	}

	private static String option(String[] args, String name) {
		for (int i = 0; i < args.length - 1; i++) {
			if (name.equals(args[i])) {
				return args[i + 1];
			}
		}
		return null;
	}
}
