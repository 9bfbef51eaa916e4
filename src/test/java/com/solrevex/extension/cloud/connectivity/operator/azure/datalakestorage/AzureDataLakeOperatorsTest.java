/*
 * Starts a local Gen1 server, loads the plugin and writes a Gen1 connection file with the server's
 * account, token endpoint and client credentials. It then runs the reader, writer, loop, delete
 * operators and the file chooser view the way the host does. Files are seeded with server.put and
 * checked through an ADLStoreClient, so results are verified apart from the operators. Unlike Blob
 * Storage and Gen2, paths are plain folder paths with no container or file system segment.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.azure.datalake.store.ADLStoreClient;
import com.microsoft.azure.datalake.store.ADLStoreOptions;
import com.microsoft.azure.datalake.store.oauth2.ClientCredsTokenProvider;
import com.solrevex.SolreVex;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localservers.azuredatalake.AzureDataLakeGen1Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Data Lake Gen1 operators and their file chooser view, created and run as the host does, against the Gen1
 * stand-in.
 */
class AzureDataLakeOperatorsTest {

	private static AzureDataLakeGen1Server server;
	private static ADLStoreClient client;
	private static Path connection;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		server = new AzureDataLakeGen1Server(0, "app", "app-secret");
		SolreVex.loadPlugin(null);
		connection = Files.writeString(dir.resolve("gen1.properties"), "type=cloud-azure-datalakestorage\naccount_name=http://"
				+ server.getAccount() + "\ntoken_endpoint=" + server.getTokenEndpoint("tenant") + "\nclient_id=app\nclient_key=app-secret\n");
		client = ADLStoreClient.createClient(server.getAccount(),
				new ClientCredsTokenProvider(server.getTokenEndpoint("tenant"), "app", "app-secret"));
		// Without insecure transport the SDK client would not use plain http, which is what this
		// server is reached over.
		client.setOptions(new ADLStoreOptions().setInsecureTransport());
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	static Operator operator(Class<? extends Operator> cls, String inFile, String... parameters) throws Exception {
		Operator operator = SolreVex.createOperator(cls.getName(), connection.toString(), inFile);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	static String content(Operator operator) throws Exception {
		FileObject file = operator.getOutputPorts().getPortByName("file").getDataOrNull(FileObject.class);
		return new String(file.openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void readerReadsFile() throws Exception {
		// Seeds the file directly on the server, creating /read/dir as part of the path.
		server.put("/read/dir/r.txt", "hello");
		Operator reader = operator(AzureDataLakeReader.class, null, "file", "/read/dir/r.txt");
		reader.doWork();
		assertEquals("hello", content(reader));
	}

	@Test
	void writerWritesFile() throws Exception {
		Path local = Files.writeString(dir.resolve("w.csv"), "a,b");
		// Nothing under /write is seeded first, so the check below only passes if the writer
		// creates the file under folders that did not exist.
		Operator writer = operator(AzureDataLakeWriter.class, local.toString(), "file", "/write/out/w.csv");
		writer.doWork();
		assertEquals("a,b", new String(client.getReadStream("/write/out/w.csv").readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("a,b", content(writer));
	}

	@Test
	void loopFilesFlatAndRecursiveWithFilterAndMacros() throws Exception {
		server.put("/loop/in/a.csv", "1");
		server.put("/loop/in/b.txt", "2");
		server.put("/loop/in/sub/c.csv", "3");
		// Flat run: a.csv only, because b.txt fails the filter and sub is not entered. Recursive
		// run: sub/c.csv is visited before a.csv.
		assertEquals(List.of("a.csv /loop/in/a.csv /loop/in"), loop("false"));
		assertEquals(List.of("c.csv /loop/in/sub/c.csv /loop/in/sub", "a.csv /loop/in/a.csv /loop/in"), loop("true"));
	}

	private List<String> loop(String recursive) throws Exception {
		Operator loop = operator(AzureDataLakeLoopFiles.class, null, "folder", "/loop/in", "filter", ".*\\.csv",
				"recursive", recursive);
		List<String> seen = new ArrayList<>();
		((OperatorChain) loop).getSubprocess(0).setBody(unit -> seen.add(
				loop.getProcess().getMacroHandler().getMacro("file_name") + " "
						+ loop.getProcess().getMacroHandler().getMacro("file_path") + " "
						+ loop.getProcess().getMacroHandler().getMacro("parent_path")));
		loop.doWork();
		return seen;
	}

	@Test
	void deleteFileAndFolders() throws Exception {
		server.put("/del/f.txt", "1");
		server.put("/del/dir/g.txt", "2");
		Operator deleteFile = operator(AzureDataLakeDelete.class, null, "file", "/del/f.txt");
		// Data on "through 1" must pass through the delete unchanged.
		deleteFile.getInputPorts().getPortByName("through 1").receive("kept");
		deleteFile.doWork();
		assertEquals("kept", deleteFile.getOutputPorts().getPortByName("through 1").getAnyDataOrNull());
		assertFalse(client.checkExists("/del/f.txt"));

		// Without recursive, a folder that still holds g.txt cannot be deleted and the message
		// asks for a recursive delete.
		UserError notEmpty = assertThrows(UserError.class,
				() -> operator(AzureDataLakeDelete.class, null, "file", "/del/dir").doWork());
		assertEquals("Cannot delete /del/dir: the folder is not empty; delete it recursively.", notEmpty.getMessage());
		operator(AzureDataLakeDelete.class, null, "file", "/del/dir", "recursive", "true").doWork();
		assertFalse(client.checkExists("/del/dir"));

		// Once /del/dir is gone, fail_if_missing turns a second delete into an error.
		UserError missing = assertThrows(UserError.class,
				() -> operator(AzureDataLakeDelete.class, null, "file", "/del/dir", "fail_if_missing", "true").doWork());
		assertEquals("/del/dir does not exist in Azure Data Lake Storage Gen1.", missing.getMessage());
	}

	@Test
	void viewListsFoldersAsTheFileChooserAsks() throws Exception {
		// The root lists top-level folders, and /view lists v.txt directly, since there is no
		// container level between them.
		server.put("/view/v.txt", "1");
		Operator reader = operator(AzureDataLakeReader.class, null);
		RemoteFileSystemView view = ((ParameterTypeRemoteFile) reader.getParameters().getParameterType("file")).getFileSystemView();
		view.checkFileSystemAvailability();
		File root = view.getRootDirectory();
		assertEquals("/", root.getPath());
		assertTrue(Arrays.stream(view.getFiles(root, true)).anyMatch(f -> "/view".equals(f.getPath()) && f.isDirectory()));
		assertArrayEquals(new String[]{"/view/v.txt"},
				Arrays.stream(view.getFiles(view.createFileObject("/view"), true)).map(File::getPath).toArray());
		assertTrue(view.parentExists("/view/new.txt"));
		// A file whose top-level folder does not exist has no existing parent.
		assertFalse(view.parentExists("/nofolder/new.txt"));
	}

	@Test
	void errorsForMissingFileWrongConnectionAndPlainFileToDelete() throws Exception {
		Operator reader = operator(AzureDataLakeReader.class, null, "file", "/err/missing.txt");
		// doWork succeeds for the missing file; the lookup error only appears when content opens
		// the stream.
		reader.doWork();
		UserError error = assertThrows(UserError.class, () -> content(reader));
		assertTrue(error.getMessage().startsWith("Cannot download the file from Azure Data Lake Storage Gen1: "
				+ "Error getting info for file /err/missing.txt"), error.getMessage());

		// A Blob Storage connection file with only a type cannot serve the Gen1 reader, which
		// fails at run time.
		Path blob = Files.writeString(dir.resolve("blob.properties"), "type=cloud-azure-blobstorage\n");
		Operator wrong = SolreVex.createOperator(AzureDataLakeReader.class.getName(), blob.toString(), null);
		wrong.setParameter("file", "/err/missing.txt");
		assertEquals("The Azure Data Lake Storage Gen1 connection cannot be read.",
				assertThrows(UserError.class, wrong::doWork).getMessage());

		Path local = Files.writeString(dir.resolve("plain.txt"), "x");
		// With no connection and a plain local file on its input port, the delete cannot get a
		// remote path, so the message names the file "unknown".
		Operator delete = SolreVex.createOperator(AzureDataLakeDelete.class.getName(), null, local.toString());
		assertEquals("Cannot delete unknown from Azure Data Lake Storage Gen1: No appropriate data is delivered to the "
				+ "file port of delete operator.", assertThrows(UserError.class, delete::doWork).getMessage());
	}
}
