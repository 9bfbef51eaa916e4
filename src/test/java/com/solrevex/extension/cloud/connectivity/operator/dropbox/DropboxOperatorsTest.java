package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.SolreVex;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import localservers.dropbox.DropboxServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Dropbox operators, created and run as the host does, against the Dropbox stand-in. Files above the writer's
 * upload session threshold (150 MB, fixed in the code) are not tested here.
 */
class DropboxOperatorsTest {

	private static DropboxServer server;
	private static Path connection;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		server = new DropboxServer(0);
		System.setProperty("cloud_connectivity.dropbox.url", server.getAddress());
		SolreVex.loadPlugin(null);
		DropboxOAuth oauth = new DropboxOAuth();
		assertNull(oauth.endOAuth(DropboxConnectionTest.signIn(server, oauth)));
		connection = Files.writeString(dir.resolve("dropbox.properties"), "type=" + DropboxConnectionConfigurator.TYPE_ID
				+ "\naccess_token=" + oauth.getToken() + "\n");
	}

	@AfterAll
	static void stop() {
		System.clearProperty("cloud_connectivity.dropbox.url");
		server.close();
	}

	static Operator operator(Class<? extends Operator> cls, String inFile, String... parameters) throws Exception {
		Operator operator = SolreVex.createOperator(cls.getName(), connection.toString(), inFile);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	static void write(String file, String content, String overwrite) throws Exception {
		Path local = Files.writeString(dir.resolve("local"), content);
		operator(DropboxWriter.class, local.toString(), "file", file, "overwrite", overwrite).doWork();
	}

	static String read(String file) throws Exception {
		Operator reader = operator(DropboxReader.class, null, "file", file);
		reader.doWork();
		FileObject object = reader.getOutputPorts().getPortByName("file").getDataOrNull(FileObject.class);
		return new String(object.openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void writerAddsWithRenameOrOverwritesAndReaderReads() throws Exception {
		write("/rw/a.csv", "1", "false");
		write("rw/a.csv", "2", "false");
		assertEquals("1", read("rw/a.csv"));
		assertEquals("2", read("/rw/a (1).csv"));
		write("/rw/a.csv", "3", "true");
		assertEquals("3", read("/rw/a.csv"));
	}

	@Test
	void readerReportsMissingFile() throws Exception {
		assertEquals("The file was not found in Dropbox.",
				assertThrows(UserError.class, () -> read("/missing.csv")).getMessage());
	}

	@Test
	void fileChooserListsFoldersAndFiles() throws Exception {
		write("/browse/a.csv", "1", "false");
		write("/browse/sub/b.csv", "2", "false");
		Operator reader = operator(DropboxReader.class, null);
		RemoteFileSystemView view = ((ParameterTypeRemoteFile) reader.getParameters().getParameterType("file"))
				.getFileSystemView();
		view.checkFileSystemAvailability();
		File browse = Stream.of(view.getFiles(view.getRootDirectory(), true))
				.filter(f -> f.getPath().equals("/Dropbox/browse")).findFirst().orElseThrow();
		assertTrue(browse.isDirectory());
		File[] files = view.getFiles(browse, true);
		assertArrayEquals(new String[]{"/Dropbox/browse/a.csv", "/Dropbox/browse/sub"},
				Stream.of(files).map(File::getPath).toArray());
		assertEquals(1, files[0].length());
		assertTrue(files[1].isDirectory());
		assertEquals("/browse/a.csv", view.getNormalizedPathName(files[0]));
	}
}
