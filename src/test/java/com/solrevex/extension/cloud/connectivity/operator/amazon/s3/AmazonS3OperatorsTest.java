/*
 * Runs the S3 reader, writer, loop and delete operators against an S3Proxy server. Each operator
 * is created from its class name, a connection file and an optional input file, then given name
 * and value parameters. The connection file is written once into a temporary folder and holds the
 * proxy's credentials and endpoint as properties. Each test uses its own bucket names. Results are
 * checked through output ports, metadata errors, user error messages, or directly in the proxy's
 * blob store.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.SolreVex;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jclouds.blobstore.domain.Blob;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The S3 operators, created and run as the host does, against S3Proxy.
 */
class AmazonS3OperatorsTest {

	private static S3ProxyFixture s3;
	/**
	 * Path of the properties file that every operator built by operator() connects through.
	 */
	private static Path connection;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		s3 = new S3ProxyFixture();
		SolreVex.loadPlugin(null);
		connection = dir.resolve("s3.properties");
		// The type key names the connection kind, and the other keys match the connection's
		// parameter names.
		Files.writeString(connection, "type=cloud-amazon-s3\naccess_key_id=" + S3ProxyFixture.ACCESS_KEY
				+ "\nsecret_key=" + S3ProxyFixture.SECRET_KEY + "\nuse_custom_endpoint=true\nendpoint_url="
				+ s3.getEndpoint() + "\n");
	}

	@AfterAll
	static void stop() throws Exception {
		s3.close();
	}

	/**
	 * Parameters come as name and value pairs, set in order. inFile is passed to createOperator
	 * and is null where no local file is fed in.
	 */
	static Operator operator(Class<? extends Operator> cls, String inFile, String... parameters) throws Exception {
		Operator operator = SolreVex.createOperator(cls.getName(), connection.toString(), inFile);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	static String content(Operator operator, String port) throws Exception {
		// Reads the FileObject at the named output port fully as UTF-8. Opening the stream is
		// where a missing S3 object shows up, as readerReportsMissingFile relies on.
		FileObject file = operator.getOutputPorts().getPortByName(port).getDataOrNull(FileObject.class);
		return new String(file.openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void readerReadsFile() throws Exception {
		s3.put("read", "dir/r.txt", "hello");
		Operator reader = operator(AmazonS3Reader.class, null, "file", "/read/dir/r.txt");
		reader.doWork();
		assertEquals("hello", content(reader, "file"));
	}

	@Test
	void readerReportsMissingFile() throws Exception {
		s3.put("read", "other.txt", "x");
		Operator reader = operator(AmazonS3Reader.class, null, "file", "/read/missing.txt");
		reader.doWork();
		// doWork completes, and the not-found error appears only when the output's content is
		// read.
		UserError error = assertThrows(UserError.class, () -> content(reader, "file"));
		assertEquals("The file missing.txt was not found in the bucket read.", error.getMessage());
	}

	@Test
	void writerWritesFileWithContentType() throws Exception {
		// The test creates the bucket itself before running the writer.
		s3.getBlobStore().createContainerInLocation(null, "write");
		Path local = Files.writeString(dir.resolve("w.csv"), "a,b");
		// The local file is the operator's input. The content_type parameter must end up as the
		// blob's content type.
		operator(AmazonS3Writer.class, local.toString(), "file", "/write/out/w.csv", "content_type", "text/csv").doWork();
		Blob blob = s3.getBlobStore().getBlob("write", "out/w.csv");
		assertEquals("a,b", new String(blob.getPayload().openStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("text/csv", blob.getMetadata().getContentMetadata().getContentType());
	}

	@Test
	void writerReportsMissingBucketAndFileName() throws Exception {
		Path local = Files.writeString(dir.resolve("x.csv"), "x");
		UserError error = assertThrows(UserError.class,
				() -> operator(AmazonS3Writer.class, local.toString(), "file", "/nobucket/x.csv").doWork());
		assertEquals("The bucket nobucket does not exist.", error.getMessage());
		error = assertThrows(UserError.class,
				() -> operator(AmazonS3Writer.class, local.toString(), "file", "/write").doWork());
		assertEquals("The parameter file must be set.", error.getMessage());
	}

	@Test
	void loopFilesFlatAndRecursiveWithFilterAndMacros() throws Exception {
		s3.put("loop", "in/a.csv", "1");
		s3.put("loop", "in/b.txt", "2");
		s3.put("loop", "in/sub/c.csv", "3");
		// Without recursion only in/ is listed, and the filter drops b.txt. With recursion
		// sub/c.csv is added and comes before a.csv.
		assertEquals(List.of("a.csv /loop/in/a.csv"), loop("false"));
		assertEquals(List.of("c.csv /loop/in/sub/c.csv", "a.csv /loop/in/a.csv"), loop("true"));
	}

	private List<String> loop(String recursive) throws Exception {
		Operator loop = operator(AmazonS3LoopFiles.class, null, "folder", "/loop/in", "filter", ".*\\.csv",
				"recursive", recursive);
		List<String> seen = new ArrayList<>();
		((OperatorChain) loop).getSubprocess(0).setBody(unit -> seen.add(
				loop.getProcess().getMacroHandler().getMacro("file_name") + " "
						+ loop.getProcess().getMacroHandler().getMacro("file_path")));
		loop.doWork();
		return seen;
	}

	@Test
	void loopTagsItsFilesForDeleteAndNamesTheFileInErrors() throws Exception {
		s3.put("tag", "in/gone.csv", "1");
		Operator loop = operator(AmazonS3LoopFiles.class, null, "folder", "/tag/in");
		Operator delete = SolreVex.createOperator(AmazonS3Delete.class.getName(), null, null);
		((OperatorChain) loop).getSubprocess(0).getInnerSources().getPortByName("file")
				.connectTo(delete.getInputPorts().getPortByName("file"));
		// Metadata flows from the loop's inner file port to delete, and the empty list of errors
		// shows that delete accepts it.
		loop.transformMetaData();
		assertTrue(delete.transformMetaData().isEmpty());

		((OperatorChain) loop).getSubprocess(0).setBody(unit -> {
			s3.getBlobStore().removeBlob("tag", "in/gone.csv");
			((FileObject) unit.getInnerSources().getPortByName("file").getAnyDataOrNull()).openStream();
		});
		UserError error = assertThrows(UserError.class, loop::doWork);
		assertEquals("The file in/gone.csv was not found in the bucket tag.", error.getMessage());
	}

	@Test
	void deleteFileAndFolders() throws Exception {
		s3.put("del", "f.txt", "1");
		s3.put("del", "dir/g.txt", "2");
		s3.put("del", "dir/h.txt", "3");
		operator(AmazonS3Delete.class, null, "file", "/del/f.txt").doWork();
		assertFalse(s3.getBlobStore().blobExists("del", "f.txt"));

		// Deleting a folder that still holds objects fails with a message containing "not empty"
		// unless recursive is true.
		UserError notEmpty = assertThrows(UserError.class,
				() -> operator(AmazonS3Delete.class, null, "file", "/del/dir").doWork());
		assertTrue(notEmpty.getMessage().contains("not empty"), notEmpty.getMessage());
		operator(AmazonS3Delete.class, null, "file", "/del/dir", "recursive", "true").doWork();
		assertFalse(s3.getBlobStore().blobExists("del", "dir/g.txt"));

		UserError missing = assertThrows(UserError.class,
				() -> operator(AmazonS3Delete.class, null, "file", "/del/f.txt", "fail_if_missing", "true").doWork());
		assertEquals("/del/f.txt does not exist on Amazon S3.", missing.getMessage());
	}

	@Test
	void deletePassesThroughDataAndFreesConnections() throws Exception {
		// Sixty objects under d/ must all be removed by a single recursive delete.
		for (int i = 0; i < 60; i++) {
			s3.put("many", "d/" + i, "x");
		}
		Operator delete = operator(AmazonS3Delete.class, null, "file", "/many/d", "recursive", "true");
		// Data received on a pass-through input port must come out unchanged on the output port of
		// the same name.
		delete.getInputPorts().getPortByName("through 1").receive("kept");
		delete.doWork();
		assertTrue(s3.getBlobStore().list("many").isEmpty());
		assertEquals("kept", delete.getOutputPorts().getPortByName("through 1").getAnyDataOrNull());
	}

	@Test
	void deleteTakesFileFromPortAndRefusesOtherProviders() throws Exception {
		s3.put("port", "p.txt", "1");
		Operator reader = operator(AmazonS3Reader.class, null, "file", "/port/p.txt");
		reader.doWork();
		reader.transformMetaData();
		Operator delete = SolreVex.createOperator(AmazonS3Delete.class.getName(), null, null);
		OutputPort file = reader.getOutputPorts().getPortByName("file");
		file.connectTo(delete.getInputPorts().getPortByName("file"));
		// Metadata from the S3 reader is accepted, and delete then removes the file that the
		// reader delivered on the port.
		assertTrue(delete.transformMetaData().isEmpty());
		delete.doWork();
		assertFalse(s3.getBlobStore().blobExists("port", "p.txt"));

		MetaData azure = new MetaData(FileObject.class);
		// The Cloud-Provider-Type annotation marks the file as coming from another provider, and
		// delete reports that as its first metadata error.
		azure.getAnnotations().put("Cloud-Provider-Type", "Azure Blob Storage");
		file.deliverMD(azure);
		assertEquals("The file comes from Azure Blob Storage, not from Amazon S3.",
				delete.transformMetaData().get(0).getMessage());
	}
}
