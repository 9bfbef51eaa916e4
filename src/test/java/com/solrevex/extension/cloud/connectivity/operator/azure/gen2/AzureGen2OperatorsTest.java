/*
 * Starts a local Data Lake Gen2 server for account "ops" and points the connector at it through a
 * system property. It then writes a shared-key connection file and runs the reader, writer, loop,
 * delete operators and the file chooser view. Results are checked through the Azure Data Lake
 * SDK's file system client, apart from the operators. Remote paths take the form /file
 * system/path, and each test works in its own file system. The class timeout bounds each test at
 * 120 seconds.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.gen2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.common.StorageSharedKeyCredential;
import com.azure.storage.file.datalake.DataLakeFileSystemClient;
import com.azure.storage.file.datalake.DataLakeServiceClientBuilder;
import com.solrevex.SolreVex;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import localservers.azuregen2.AzureGen2Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Data Lake Gen2 operators and their file chooser view, created and run as the host does, against the Gen2
 * stand-in, which lists two paths a page.
 */
@Timeout(120)
class AzureGen2OperatorsTest {

	/**
	 * Shared-key signing takes the key as base64, so a fixed text is encoded to get a key of valid
	 * form.
	 */
	private static final String KEY = Base64.getEncoder().encodeToString("ops-key".getBytes());
	private static AzureGen2Server server;
	private static Path connection;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		server = new AzureGen2Server(0, "ops", KEY, 2);
		// The property is set before the plugin loads and any operator is created, and stop clears
		// it after the class.
		System.setProperty("cloud_connectivity.azure.gen2.url", server.getUrl());
		SolreVex.loadPlugin(null);
		connection = Files.writeString(dir.resolve("gen2.properties"),
				"type=cloud-azure-gen2\nauthorization_method=Shared Key\naccount_name=ops\naccount_key=" + KEY + "\n");
	}

	@AfterAll
	static void stop() {
		System.clearProperty("cloud_connectivity.azure.gen2.url");
		server.close();
	}

	/**
	 * The account name becomes the first path segment of the endpoint, matching how the server is
	 * addressed.
	 */
	static DataLakeFileSystemClient fileSystem(String name) {
		return new DataLakeServiceClientBuilder().endpoint(server.getUrl() + "/ops")
				.credential(new StorageSharedKeyCredential("ops", KEY)).buildClient().getFileSystemClient(name);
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
		server.put("read", "dir/r.txt", "hello");
		Operator reader = operator(AzureGen2Reader.class, null, "file", "/read/dir/r.txt");
		reader.doWork();
		assertEquals("hello", content(reader));
	}

	@Test
	void writerWritesFile() throws Exception {
		// The file system is made first: the error test shows the Gen2 writer fails with
		// FilesystemNotFound when the file system is missing.
		server.makeFileSystem("write");
		Path local = Files.writeString(dir.resolve("w.csv"), "a,b");
		Operator writer = operator(AzureGen2Writer.class, local.toString(), "file", "/write/out/w.csv");
		writer.doWork();
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// read streams the file's bytes into the buffer, which is then decoded as UTF-8.
		fileSystem("write").getFileClient("out/w.csv").read(written);
		assertEquals("a,b", written.toString(StandardCharsets.UTF_8));
		assertEquals("a,b", content(writer));
	}

	@Test
	void loopFilesFlatAndRecursiveWithFilterAndMacros() throws Exception {
		server.put("loop", "in/a.csv", "1");
		server.put("loop", "in/b.txt", "2");
		server.put("loop", "in/c.csv", "3");
		// in holds four entries (a.csv, b.txt, c.csv and sub), so at two paths a page the loop's
		// listing spans two pages; a loop that stopped after the first page would miss c.csv.
		server.put("loop", "in/sub/d.csv", "4");
		assertEquals(List.of("a.csv /loop/in/a.csv /loop/in", "c.csv /loop/in/c.csv /loop/in"), loop("false"));
		// Recursive run: sub/d.csv comes first, then a.csv and c.csv in name order.
		assertEquals(List.of("d.csv /loop/in/sub/d.csv /loop/in/sub", "a.csv /loop/in/a.csv /loop/in",
				"c.csv /loop/in/c.csv /loop/in"), loop("true"));
	}

	private List<String> loop(String recursive) throws Exception {
		Operator loop = operator(AzureGen2LoopFiles.class, null, "folder", "/loop/in", "filter", ".*\\.csv",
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
		server.put("del", "f.txt", "1");
		server.put("del", "dir/g.txt", "2");
		Operator deleteFile = operator(AzureGen2Delete.class, null, "file", "/del/f.txt");
		// Data on "through 1" must come out unchanged after the delete.
		deleteFile.getInputPorts().getPortByName("through 1").receive("kept");
		deleteFile.doWork();
		assertEquals("kept", deleteFile.getOutputPorts().getPortByName("through 1").getAnyDataOrNull());
		assertFalse(fileSystem("del").getFileClient("f.txt").exists());

		// A non-recursive delete of a folder that still holds g.txt fails with the service's
		// DirectoryNotEmpty error after the message prefix.
		UserError notEmpty = assertThrows(UserError.class,
				() -> operator(AzureGen2Delete.class, null, "file", "/del/dir").doWork());
		assertTrue(notEmpty.getMessage().startsWith("Cannot delete /del/dir from Azure Data Lake Storage Gen2: ")
				&& notEmpty.getMessage().contains("DirectoryNotEmpty"), notEmpty.getMessage());
		operator(AzureGen2Delete.class, null, "file", "/del/dir", "recursive", "true").doWork();
		// The recursive delete is checked through the child file, which must be gone with its
		// folder.
		assertFalse(fileSystem("del").getFileClient("dir/g.txt").exists());

		UserError missing = assertThrows(UserError.class,
				() -> operator(AzureGen2Delete.class, null, "file", "/del/dir", "fail_if_missing", "true").doWork());
		// Once the folder is gone, fail_if_missing turns a second delete into an error.
		assertEquals("/del/dir does not exist in Azure Data Lake Storage Gen2.", missing.getMessage());
	}

	@Test
	void viewListsFileSystemsAndFoldersAsTheFileChooserAsks() throws Exception {
		server.put("view", "dir/v.txt", "1");
		Operator reader = operator(AzureGen2Reader.class, null);
		RemoteFileSystemView view = ((ParameterTypeRemoteFile) reader.getParameters().getParameterType("file")).getFileSystemView();
		view.checkFileSystemAvailability();
		File root = view.getRootDirectory();
		assertEquals("/", root.getPath());
		assertTrue(Arrays.stream(view.getFiles(root, true)).anyMatch(f -> "/view".equals(f.getPath()) && f.isDirectory()));
		// Index 0 relies on the view file system holding only the dir folder.
		File folder = view.getFiles(view.createFileObject("/view"), true)[0];
		assertEquals("/view/dir", folder.getPath());
		assertArrayEquals(new String[]{"/view/dir/v.txt"},
				Arrays.stream(view.getFiles(folder, true)).map(File::getPath).toArray());
		assertTrue(view.parentExists("/view/dir/new.txt"));
		// A path whose file system does not exist has no existing parent.
		assertFalse(view.parentExists("/nofilesystem/dir/new.txt"));
	}

	@Test
	void errorsForMissingFileMissingFileSystemWrongConnectionAndPlainFileToDelete() throws Exception {
		server.makeFileSystem("err");
		Operator reader = operator(AzureGen2Reader.class, null, "file", "/err/missing.txt");
		reader.doWork();
		// The reader's doWork passes for the missing file; the 404 BlobNotFound appears only when
		// content opens the stream.
		UserError error = assertThrows(UserError.class, () -> content(reader));
		assertTrue(error.getMessage().startsWith("Cannot download the file from Azure Data Lake Storage Gen2: Status code 404")
				&& error.getMessage().contains("BlobNotFound"), error.getMessage());

		Path local = Files.writeString(dir.resolve("plain.txt"), "x");
		error = assertThrows(UserError.class,
				() -> operator(AzureGen2Writer.class, local.toString(), "file", "/nofilesystem/w.txt").doWork());
		assertTrue(error.getMessage().startsWith("Cannot upload the file to Azure Data Lake Storage Gen2: Status code 404")
				&& error.getMessage().contains("FilesystemNotFound"), error.getMessage());

		Path blob = Files.writeString(dir.resolve("blob.properties"), "type=cloud-azure-blobstorage\n");
		// A Blob Storage connection file given to the writer fails with the writing variant of the
		// message.
		Operator wrong = SolreVex.createOperator(AzureGen2Writer.class.getName(), blob.toString(), local.toString());
		wrong.setParameter("file", "/err/w.txt");
		assertEquals("The Azure Data Lake Storage Gen2 connection cannot be read for writing.",
				assertThrows(UserError.class, wrong::doWork).getMessage());

		// With no connection and a plain local file on its input port, the delete cannot get a
		// remote path, so the message names the file "unknown".
		Operator delete = SolreVex.createOperator(AzureGen2Delete.class.getName(), null, local.toString());
		assertEquals("Cannot delete unknown from Azure Data Lake Storage Gen2: No appropriate data is delivered to the "
				+ "file port of delete operator.", assertThrows(UserError.class, delete::doWork).getMessage());
	}
}
