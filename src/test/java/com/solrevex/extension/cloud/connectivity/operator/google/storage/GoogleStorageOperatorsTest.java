package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.solrevex.SolreVex;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionTest;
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
import java.util.List;
import java.util.stream.Stream;

import localservers.google.GoogleServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Google Cloud Storage operators, created and run as the host does, against the Google stand-in.
 */
class GoogleStorageOperatorsTest {

	private static GoogleServer server;
	private static Path connection;
	private static Storage storage;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		server = GoogleServiceConnectionTest.startGoogle();
		SolreVex.loadPlugin(null);
		connection = GoogleServiceConnectionTest.connectionFile(server, dir, "S");
		storage = GoogleStorageService.INSTANCE.createClient(ConnectionAdapterHandler.getAdapter(
				operator(GoogleStorageReader.class, null), "connection", "google-cloud-storage"), GoogleStorageClient.class)
				.createConnection();
		storage.create(BucketInfo.of("data"));
	}

	@AfterAll
	static void stop() {
		server.settings().keySet().forEach(System::clearProperty);
		server.close();
	}

	static Operator operator(Class<? extends Operator> cls, String inFile, String... parameters) throws Exception {
		Operator operator = SolreVex.createOperator(cls.getName(), connection.toString(), inFile);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	static void write(String file, String content, String... parameters) throws Exception {
		Path local = Files.writeString(dir.resolve("local"), content);
		operator(GoogleStorageWriter.class, local.toString(), Stream.concat(Stream.of("file", file),
				Stream.of(parameters)).toArray(String[]::new)).doWork();
	}

	static String read(String file) throws Exception {
		Operator reader = operator(GoogleStorageReader.class, null, "file", file);
		reader.doWork();
		FileObject object = reader.getOutputPorts().getPortByName("file").getDataOrNull(FileObject.class);
		return new String(object.openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void writerWritesWithContentTypeAndReaderReads() throws Exception {
		write("/data/rw/a.csv", "a,b", "content_type", "text/csv");
		assertEquals("text/csv", storage.get(BlobId.of("data", "rw/a.csv")).getContentType());
		assertEquals("a,b", read("/data/rw/a.csv"));
	}

	@Test
	void loopFilesFlatAndRecursiveWithFilter() throws Exception {
		write("/data/loop/a.csv", "1");
		write("/data/loop/b.txt", "2");
		write("/data/loop/sub/c.csv", "3");
		assertEquals(List.of("a.csv /data/loop/a.csv /data/loop"), loop("false"));
		assertEquals(List.of("c.csv /data/loop/sub/c.csv /data/loop/sub", "a.csv /data/loop/a.csv /data/loop"),
				loop("true"));
	}

	private List<String> loop(String recursive) throws Exception {
		Operator loop = operator(GoogleStorageLoopFiles.class, null, "folder", "/data/loop", "filter", ".*\\.csv",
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
	void missingFileAndBucketAndWrongScope() throws Exception {
		assertEquals("Cannot read /data/missing.csv from Google Cloud Storage.",
				assertThrows(UserError.class, () -> read("/data/missing.csv")).getMessage());
		assertTrue(assertThrows(UserError.class, () -> write("/nobucket/a.csv", "1")).getMessage()
				.startsWith("Google Cloud Storage reported an error: 404"));
		assertEquals("Google Cloud Storage reported an error: The specified bucket does not exist.", assertThrows(
				UserError.class, () -> operator(GoogleStorageLoopFiles.class, null, "folder", "/nobucket/in").doWork())
				.getMessage());

		Operator drive = SolreVex.createOperator(GoogleStorageReader.class.getName(),
				GoogleServiceConnectionTest.connectionFile(server, dir, "R").toString(), null);
		drive.setParameter("file", "/data/rw/a.csv");
		assertEquals("This operator needs a connection with access to Google Storage Read and Write; the connection "
				+ "gives access to: Google Drive Read", assertThrows(UserError.class, drive::doWork).getMessage());
	}

	@Test
	void fileChooserListsBucketsFoldersAndFiles() throws Exception {
		write("/data/browse/a.csv", "1");
		write("/data/browse/sub/b.csv", "2");
		Operator reader = operator(GoogleStorageReader.class, null);
		RemoteFileSystemView view = ((ParameterTypeRemoteFile) reader.getParameters().getParameterType("file"))
				.getFileSystemView();
		view.checkFileSystemAvailability();
		assertArrayEquals(new String[]{"/data"}, Stream.of(view.getFiles(view.getRootDirectory(), true))
				.map(File::getPath).toArray());
		File[] files = view.getFiles(view.createFileObject("/data/browse"), true);
		assertArrayEquals(new String[]{"/data/browse/a.csv", "/data/browse/sub"}, Stream.of(files).map(File::getPath)
				.toArray());
		assertTrue(files[1].isDirectory());
	}
}
