package com.solrevex.extension.cloud.connectivity.operator.google.drive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.services.drive.model.File;
import com.solrevex.SolreVex;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionTest;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import localservers.google.GoogleServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Google Drive operators, created and run as the host does, against the Google stand-in.
 */
class GoogleDriveOperatorsTest {

	private static GoogleServer server;
	private static Path readWrite;
	private static Path readOnly;
	private static Path storageOnly;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		server = GoogleServiceConnectionTest.startGoogle();
		SolreVex.loadPlugin(null);
		readWrite = GoogleServiceConnectionTest.connectionFile(server, dir, "W");
		readOnly = GoogleServiceConnectionTest.connectionFile(server, dir, "R");
		storageOnly = GoogleServiceConnectionTest.connectionFile(server, dir, "S");
	}

	@AfterAll
	static void stop() {
		server.settings().keySet().forEach(System::clearProperty);
		server.close();
	}

	static Operator operator(Class<? extends Operator> cls, Path connection, String inFile, String... parameters)
			throws Exception {
		Operator operator = SolreVex.createOperator(cls.getName(), connection.toString(), inFile);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	/** runs the operator and gives the value of the macro */
	static String run(Operator operator, String macro) throws Exception {
		operator.doWork();
		return operator.getProcess().getMacroHandler().getMacro(macro);
	}

	static String folder(String parent, String name) throws Exception {
		return run(operator(GoogleDriveCreateFolderOperator.class, readWrite, null, "parent_folder", parent,
				"folder_name", name), "new_folder_id");
	}

	static String write(String folder, String name, String content, String... parameters) throws Exception {
		Path local = Files.writeString(dir.resolve("local"), content);
		return run(operator(GoogleDriveWriteOperator.class, readWrite, local.toString(), Stream.concat(
				Stream.of("folder", "/GoogleDrive/folder  #" + folder, "file_name", name),
				Stream.of(parameters)).toArray(String[]::new)), "new_file_id");
	}

	static String read(String fileId, String... parameters) throws Exception {
		Operator reader = operator(GoogleDriveReadOperator.class, readOnly, null, Stream.concat(
				Stream.of("file", "/GoogleDrive/f  #" + fileId), Stream.of(parameters)).toArray(String[]::new));
		reader.doWork();
		FileObject file = reader.getOutputPorts().getPortByName("file").getDataOrNull(FileObject.class);
		return new String(file.openStream().readAllBytes());
	}

	static RemoteFileSystemView view(Class<? extends Operator> cls, String parameter) throws Exception {
		RemoteFileSystemView view = ((ParameterTypeRemoteFile) operator(cls, readOnly, null).getParameters()
				.getParameterType(parameter)).getFileSystemView();
		view.checkFileSystemAvailability();
		return view;
	}

	@Test
	void writeCreatesOverwritesAndConvertsByExtension() throws Exception {
		String folder = folder("/GoogleDrive", "write");
		String first = write(folder, "a.csv", "1");
		assertEquals(first, write(folder, "a.csv", "2"));
		write(folder, "b.docx", "doc", "mime_type_conversion", "automatic");
		write(folder, "c.txt", "text", "mime_type_conversion", "manual", "mime_type", GoogleDriveMimeTypes.DOCUMENT);
		write(folder, "d.docx", "raw");

		GoogleDriveFileSystemView view = (GoogleDriveFileSystemView) view(GoogleDriveReadOperator.class, "file");
		Map<String, String> types = new TreeMap<>();
		for (File file : view.getClient(false).getFileList(null, folder)) {
			types.put(file.getName(), file.getMimeType());
		}
		assertEquals(Map.of("a.csv", "text/csv", "b.docx", GoogleDriveMimeTypes.DOCUMENT, "c.txt",
				GoogleDriveMimeTypes.DOCUMENT, "d.docx", GoogleDriveMimeTypes.MS_WORD), types);
		assertEquals("2", read(first));
		String atRoot = write("", "root.csv", "r", "folder", "/GoogleDrive");
		assertTrue(view.getClient(false).getFileList(null, "root").stream().anyMatch(f -> f.getId().equals(atRoot)));
	}

	@Test
	void readExportsGoogleDocumentsAutomaticallyAndManually() throws Exception {
		String folder = folder("root", "read");
		assertEquals("doc", read(write(folder, "b.docx", "doc", "mime_type_conversion", "automatic")));
		assertEquals("text", read(write(folder, "c.txt", "text", "mime_type_conversion", "manual", "mime_type",
				GoogleDriveMimeTypes.DOCUMENT), "mime_type_conversion", "manual", "mime_type", "text/plain"));
	}

	@Test
	void deleteWithAndWithoutFailIfMissing() throws Exception {
		String file = "/GoogleDrive/x  #" + write("root", "x.txt", "x");
		operator(GoogleDriveDeleteOperator.class, readWrite, null, "file", file).doWork();
		UserError missing = assertThrows(UserError.class,
				() -> operator(GoogleDriveDeleteOperator.class, readWrite, null, "file", file).doWork());
		assertTrue(missing.getMessage().startsWith("The file is not in Google Drive: 404"), missing.getMessage());
		operator(GoogleDriveDeleteOperator.class, readWrite, null, "file", file, "fail_if_missing", "false").doWork();
	}

	@Test
	void createFolderAndDeletePassDataThrough() throws Exception {
		Path local = Files.writeString(dir.resolve("through"), "t");
		String folder = folder("root", "through");
		for (Operator operator : List.of(operator(GoogleDriveCreateFolderOperator.class, readWrite, local.toString(),
				"parent_folder", "root", "folder_name", "x"), operator(GoogleDriveDeleteOperator.class, readWrite,
				local.toString(), "file", "f  #" + folder))) {
			operator.transformMetaData();
			operator.doWork();
			assertNotNull(operator.getOutputPorts().getPortByName("through 1").getMetaData());
			assertSame(operator.getInputPorts().getPortByName("through 1").getAnyDataOrNull(),
					operator.getOutputPorts().getPortByName("through 1").getAnyDataOrNull());
		}
	}

	@Test
	void loopSetsMacrosAndSkipsFoldersAndWorkspaceFilesWithoutConversion() throws Exception {
		String folder = folder("root", "loop");
		folder(folder, "sub");
		String csv = write(folder, "a.csv", "1");
		String doc = write(folder, "b.docx", "doc", "mime_type_conversion", "automatic");
		assertEquals(List.of("a.csv " + csv + " " + folder + " 1", "b.docx " + doc + " " + folder + " doc"),
				loop(folder, "automatic"));
		assertEquals(List.of("a.csv " + csv + " " + folder + " 1"), loop(folder, "none"));
	}

	private List<String> loop(String folder, String conversion) throws Exception {
		Operator loop = operator(GoogleDriveLoopOperator.class, readOnly, null, "folder", "/GoogleDrive/loop  #" + folder,
				"mime_type_conversion", conversion);
		List<String> seen = new ArrayList<>();
		List<FileObject> files = new ArrayList<>();
		((OperatorChain) loop).getSubprocess(0).setBody(unit -> {
			files.add((FileObject) unit.getInnerSources().getPortByName("file object").getAnyDataOrNull());
			seen.add(Stream.of("file_name", "file_id", "folder_id").map(loop.getProcess().getMacroHandler()::getMacro)
					.collect(Collectors.joining(" ")));
		});
		loop.doWork();
		for (int i = 0; i < seen.size(); i++) {
			seen.set(i, seen.get(i) + " " + new String(files.get(i).openStream().readAllBytes()));
		}
		return seen;
	}

	@Test
	void eachOperatorRefusesAConnectionWithoutItsScope() throws Exception {
		String drive = "Google Drive Read, Google Drive Read and Write";
		Operator reader = operator(GoogleDriveReadOperator.class, storageOnly, null, "file", "f  #1");
		assertEquals("This operator needs a connection with access to " + drive
				+ "; the connection gives access to: Google Storage Read and Write", reader.transformMetaData().get(0).getMessage());
		for (Operator operator : List.of(reader, operator(GoogleDriveLoopOperator.class, storageOnly, null, "folder", "f  #1"))) {
			assertEquals("This operator needs a connection with access to " + drive
					+ "; the connection gives access to: Google Storage Read and Write",
					assertThrows(UserError.class, operator::doWork).getMessage());
		}
		Path local = Files.writeString(dir.resolve("refused.txt"), "x");
		for (Operator operator : List.of(operator(GoogleDriveWriteOperator.class, readOnly, local.toString(), "folder", "root",
				"file_name", "x"), operator(GoogleDriveCreateFolderOperator.class, readOnly, null, "parent_folder", "root",
				"folder_name", "x"), operator(GoogleDriveDeleteOperator.class, readOnly, null, "file", "f  #1"))) {
			assertEquals("Google Drive Read and Write cannot be used through " + readOnly.getFileName() + ".",
					assertThrows(UserError.class, operator::doWork).getMessage());
		}
	}

	@Test
	void missingFileAndFolderAndAmbiguousOverwrite() throws Exception {
		assertTrue(assertThrows(UserError.class, () -> read("nofile")).getMessage()
				.startsWith("Cannot read the file from Google Drive: 404"));
		assertTrue(assertThrows(UserError.class, () -> write("nofolder", "a.csv", "1")).getMessage()
				.startsWith("Cannot upload the file to Google Drive: 404"));
		assertTrue(assertThrows(UserError.class, () -> folder("nofolder", "sub")).getMessage()
				.startsWith("Cannot create the folder in Google Drive: 404"));

		String folder = folder("root", "twice");
		write(folder, "a.csv", "1", "overwrite", "false");
		write(folder, "a.csv", "2", "overwrite", "false");
		assertEquals("More than one file in the folder has this name, so none is overwritten.",
				assertThrows(UserError.class, () -> write(folder, "a.csv", "3")).getMessage());
	}

	@Test
	void fileChooserListsFoldersAndFiles() throws Exception {
		String folder = folder("root", "browse");
		String sub = folder(folder, "sub");
		String file = write(folder, "a.csv", "1");
		RemoteFileSystemView files = view(GoogleDriveReadOperator.class, "file");
		java.io.File browse = Stream.of(files.getFiles(files.getRootDirectory(), true))
				.filter(f -> f.getPath().equals("/GoogleDrive/browse  #" + folder)).findFirst().orElseThrow();
		assertTrue(browse.isDirectory());
		assertArrayEquals(new String[]{"/GoogleDrive/browse  #" + folder + "/sub  #" + sub,
				"/GoogleDrive/browse  #" + folder + "/a.csv  #" + file}, Stream.of(files.getFiles(browse, true))
				.map(java.io.File::getPath).toArray());
		RemoteFileSystemView folders = view(GoogleDriveWriteOperator.class, "folder");
		assertEquals(List.of("sub  #" + sub), Stream.of(folders.getFiles(browse, true)).map(java.io.File::getName)
				.collect(Collectors.toList()));
	}
}
