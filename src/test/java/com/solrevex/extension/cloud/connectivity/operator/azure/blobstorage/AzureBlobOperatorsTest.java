/*
 * Loads the plugin, writes a Blob Storage connection file into a temporary folder, and runs the
 * reader, writer, loop, delete operators and the file chooser view against Azurite. Blobs are
 * seeded and checked directly through the Azure storage SDK client, so each side is verified
 * independently of the operators. operator builds each operator from the connection file and an
 * optional local input file, then applies name/value parameter pairs; content reads back what an
 * operator delivers on its file port. Remote paths take the form /container/blob name, and each
 * test uses its own container so the tests share one account without clashing.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.solrevex.SolreVex;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Blob Storage operators and their file chooser view, created and run as the host does, against Azurite, which
 * .ci/run starts on 127.0.0.1:10000 (see README.md); outside CI the tests are skipped where Azurite is not running.
 */
class AzureBlobOperatorsTest {

	/**
	 * The azurite.url system property overrides the default; the probe uses only its port, while
	 * the whole URL goes to the connector property and to the SDK blob endpoint.
	 */
	private static final String AZURITE = System.getProperty("azurite.url", "http://127.0.0.1:10000");
	/** Azurite's well-known development account */
	private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
	/**
	 * SDK client for seeding and checking blobs without going through the operators under test.
	 */
	private static CloudBlobClient client;
	/**
	 * Properties file with the connection type and credentials, handed to every operator that
	 * operator creates.
	 */
	private static Path connection;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		boolean running;
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(AZURITE.substring(AZURITE.lastIndexOf(':') + 1)))) {
			running = true;
		} catch (IOException e) {
			running = false;
		}
		// Under CI=true a failed probe does not skip, so a missing Azurite fails the tests.
		assumeTrue(running || "true".equals(System.getenv("CI")), "Azurite is not running at " + AZURITE);
		System.setProperty("cloud_connectivity.azure.blobstorage.url", AZURITE);
		// The plugin is loaded before any createOperator call below.
		SolreVex.loadPlugin(null);
		// Uses the same account, key and http endpoint as the SDK client below, so the operators
		// and the checks see one store.
		connection = Files.writeString(dir.resolve("blob.properties"),
				"type=cloud-azure-blobstorage\naccount_name=devstoreaccount1\naccount_key=" + KEY + "\nendpoint=http\n");
		// BlobEndpoint carries the account name as its first path segment, the path-style address
		// Azurite serves accounts under.
		client = CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;AccountKey=" + KEY
				+ ";BlobEndpoint=" + AZURITE + "/devstoreaccount1").createCloudBlobClient();
	}

	@AfterAll
	static void reset() {
		System.clearProperty("cloud_connectivity.azure.blobstorage.url");
	}

	static CloudBlobContainer put(String container, String name, String content) throws Exception {
		CloudBlobContainer reference = client.getContainerReference(container);
		// createIfNotExists lets several puts share one container, as the loop and delete tests do
		// with three and two blobs.
		reference.createIfNotExists();
		reference.getBlockBlobReference(name).uploadText(content);
		return reference;
	}

	/**
	 * Parameters are consumed in pairs, name then value, so an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	static Operator operator(Class<? extends Operator> cls, String inFile, String... parameters) throws Exception {
		Operator operator = SolreVex.createOperator(cls.getName(), connection.toString(), inFile);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	static String content(Operator operator) throws Exception {
		FileObject file = operator.getOutputPorts().getPortByName("file").getDataOrNull(FileObject.class);
		// The bytes are decoded as UTF-8, so this only suits the text files the tests write.
		return new String(file.openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void readerReadsFile() throws Exception {
		put("read", "dir/r.txt", "hello");
		// "/read/dir/r.txt" names container read and blob dir/r.txt.
		Operator reader = operator(AzureBlobStorageReader.class, null, "file", "/read/dir/r.txt");
		reader.doWork();
		// The download happens when content opens the stream; the error test relies on this, since
		// a missing blob passes doWork and only fails there.
		assertEquals("hello", content(reader));
	}

	@Test
	void writerWritesFileIntoNewContainer() throws Exception {
		// The time suffix gives a container that does not exist yet, so the writer has to create
		// it.
		String container = "write" + System.currentTimeMillis();
		Path local = Files.writeString(dir.resolve("w.csv"), "a,b");
		Operator writer = operator(AzureBlobStorageWriter.class, local.toString(), "file", "/" + container + "/out/w.csv");
		writer.doWork();
		assertEquals("a,b", client.getContainerReference(container).getBlockBlobReference("out/w.csv").downloadText());
		// The writer also delivers the written file on its own file port.
		assertEquals("a,b", content(writer));
	}

	@Test
	void loopFilesFlatAndRecursiveWithFilterAndMacros() throws Exception {
		put("loop", "in/a.csv", "1");
		put("loop", "in/b.txt", "2");
		put("loop", "in/sub/c.csv", "3");
		// Flat run: a.csv only, because b.txt fails the filter and sub is not entered. Recursive
		// run: c.csv from the subfolder comes before a.csv, so the expected order lists subfolder
		// files first.
		assertEquals(List.of("a.csv /loop/in/a.csv /loop/in"), loop("false"));
		assertEquals(List.of("c.csv /loop/in/sub/c.csv /loop/in/sub", "a.csv /loop/in/a.csv /loop/in"), loop("true"));
	}

	private List<String> loop(String recursive) throws Exception {
		Operator loop = operator(AzureBlobStorageLoopFiles.class, null, "folder", "/loop/in", "filter", ".*\\.csv",
				"recursive", recursive);
		// The body records one line per iteration from the file_name, file_path and parent_path
		// macros.
		List<String> seen = new ArrayList<>();
		((OperatorChain) loop).getSubprocess(0).setBody(unit -> seen.add(
				loop.getProcess().getMacroHandler().getMacro("file_name") + " "
						+ loop.getProcess().getMacroHandler().getMacro("file_path") + " "
						+ loop.getProcess().getMacroHandler().getMacro("parent_path")));
		loop.doWork();
		return seen;
	}

	@Test
	void deleteFileByParameterAndFromLoopPort() throws Exception {
		CloudBlobContainer container = put("del", "f.txt", "1");
		put("del", "in/g.txt", "2");
		Operator deleteFile = operator(AzureBlobStorageDelete.class, null, "file", "/del/f.txt");
		// Data on "through 1" must come out unchanged after the delete runs.
		deleteFile.getInputPorts().getPortByName("through 1").receive("kept");
		deleteFile.doWork();
		assertEquals("kept", deleteFile.getOutputPorts().getPortByName("through 1").getAnyDataOrNull());
		assertFalse(container.getBlockBlobReference("f.txt").exists());
		// The same file, now gone, fails only because fail_if_missing is set.
		UserError missing = assertThrows(UserError.class,
				() -> operator(AzureBlobStorageDelete.class, null, "file", "/del/f.txt", "fail_if_missing", "true").doWork());
		assertEquals("/del/f.txt does not exist in Azure Blob Storage.", missing.getMessage());

		Operator loop = operator(AzureBlobStorageLoopFiles.class, null, "folder", "/del/in");
		// This delete has no connection file, no input file and no file parameter; its file port
		// is fed by the loop's inner "file" source.
		Operator delete = SolreVex.createOperator(AzureBlobStorageDelete.class.getName(), null, null);
		((OperatorChain) loop).getSubprocess(0).getInnerSources().getPortByName("file")
				.connectTo(delete.getInputPorts().getPortByName("file"));
		// The loop's metadata is transformed first so it reaches the connected port; after that
		// the delete reports no metadata errors at all.
		loop.transformMetaData();
		assertTrue(delete.transformMetaData().isEmpty());
		((OperatorChain) loop).getSubprocess(0).setBody(unit -> delete.doWork());
		loop.doWork();
		assertFalse(container.getBlockBlobReference("in/g.txt").exists());
	}

	@Test
	void viewListsContainersAndFoldersAsTheFileChooserAsks() throws Exception {
		put("view", "dir/v.txt", "1");
		Operator reader = operator(AzureBlobStorageReader.class, null);
		// The view comes from the file parameter type, the same way the file chooser obtains it.
		RemoteFileSystemView view = ((ParameterTypeRemoteFile) reader.getParameters().getParameterType("file")).getFileSystemView();
		view.checkFileSystemAvailability();
		File root = view.getRootDirectory();
		assertEquals("/", root.getPath());
		// At the root, containers are listed as directories.
		assertTrue(Arrays.stream(view.getFiles(root, true)).anyMatch(f -> "/view".equals(f.getPath()) && f.isDirectory()));
		// Index 0 relies on the view container holding only the dir folder.
		File folder = view.getFiles(view.createFileObject("/view"), true)[0];
		assertEquals("/view/dir", folder.getPath());
		assertArrayEquals(new String[]{"/view/dir/v.txt"},
				Arrays.stream(view.getFiles(folder, true)).map(File::getPath).toArray());
		// A new file counts as placeable when its folder exists; in a container that does not
		// exist the answer is false.
		assertTrue(view.parentExists("/view/dir/new.txt"));
		assertFalse(view.parentExists("/nocontainer/dir/new.txt"));
	}

	@Test
	void errorsForMissingFileMissingContainerAndWrongConnection() throws Exception {
		put("err", "there.txt", "1");
		Operator reader = operator(AzureBlobStorageReader.class, null, "file", "/err/missing.txt");
		reader.doWork();
		// doWork succeeded for the missing blob; the failure only appears when content opens the
		// stream.
		UserError error = assertThrows(UserError.class, () -> content(reader));
		assertEquals("Cannot download the file from Azure Blob Storage: The specified blob does not exist.", error.getMessage());

		error = assertThrows(UserError.class,
				() -> operator(AzureBlobStorageLoopFiles.class, null, "folder", "/nocontainer/in").doWork());
		// A missing container is reported as a connection error followed by the SDK's text, so
		// only the prefix is compared.
		assertTrue(error.getMessage().startsWith("Cannot connect to Azure Blob Storage: "), error.getMessage());

		// A Gen2 connection file makes the reader's type check fail in two places: once with a
		// metadata message and once with a different error at run time.
		Path gen2 = Files.writeString(dir.resolve("gen2.properties"), "type=cloud-azure-gen2\naccount_name=devstoreaccount1\n");
		Operator wrong = SolreVex.createOperator(AzureBlobStorageReader.class.getName(), gen2.toString(), null);
		wrong.setParameter("file", "/err/there.txt");
		assertEquals("The connection must be of type Azure Blob Storage, but is of type Azure Data Lake Storage Gen2.",
				wrong.transformMetaData().get(0).getMessage());
		assertEquals("The Azure Blob Storage connection cannot be read.", assertThrows(UserError.class, wrong::doWork).getMessage());
	}
}
