/*
 * Uploads the file object that arrives on the "file" input port to a Google Cloud Storage path and
 * passes the same object on to the "file" output port. The ports are created in
 * setupPortsBeforeConnectionPort, which the base constructor calls before it builds the connection
 * selector. doWork runs the base service-type check, resolves the connection and client, and
 * splits the path into bucket and object name. It then reads the whole input into memory and
 * writes it through a storage write channel.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.google.cloud.WriteChannel;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.io.Encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Uploads a file to a Google Cloud Storage bucket.
 *
 */
public class GoogleStorageWriter extends GoogleStorageOperator {

    // read the input in 1mb chunks
	private static final int BYTE_BUFFER_SIZE = 1024 * 1024;
	/**
	 * @deprecated only for backwards compatibility
	 */
    @Deprecated
	public static final String PARAMETER_CONNECTION = "connection";
	/**
	 * Parameter key for the target path, which holds both the bucket name and the object name.
	 */
	public static final String PARAMETER_FILE = "file";
	/**
	 * Optional parameter; blank values leave the content type unset.
	 */
	public static final String PARAMETER_CONTENT_TYPE = "content_type";

    /**
     * Both ports are assigned during the base constructor, and have no initializers so that Java
     * keeps those values after super(description).
     */
    private InputPort fileInputPort;
    private OutputPort fileOutputPort;

    static {
        // plugin init sanity check
        PluginInitCloudConnectivity.verifyInstallation();
    }

    @Override
    protected void setupPortsBeforeConnectionPort() {
        fileInputPort = getInputPorts().createPort("file", FileObject.class);
        fileOutputPort = getOutputPorts().createPort("file");

        // Metadata on the input is copied to the output, which matches doWork delivering the same
        // object unchanged.
        getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
        // create missing connection io object rules based on process setup
        getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
    }

	/**
	 * Constructor Operator Writer
	 */
	public GoogleStorageWriter(OperatorDescription description) {
		super(description);
	}


	/**
	 * Overrides the Operator.doWork() method. The doWork() method will be called, when the
	 * Operator.execute() method is called. Uploads the file.
	 */
	@Override
	public void doWork() throws OperatorException {

	    // Fails with a UserError before the input is read when the connection does not offer
	    // Google Storage.
	    super.doWork();

	    FileObject fileObject = fileInputPort.getData(FileObject.class);

		String filePath = getParameterAsString(GoogleStorageWriter.PARAMETER_FILE);
		String contentType = getParameterAsString(GoogleStorageWriter.PARAMETER_CONTENT_TYPE);

		LogService.getRoot().finer("Writing to Google Cloud Storage file: " + filePath);

		GoogleServiceConnection connection;

		GoogleStorageClient client;

		try {
			connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "google-cloud-storage");
            // Only ConfigurationException is mapped here; a UserError from createClient for a
            // connection without storage support is thrown as is.
            client = GoogleStorageService.INSTANCE.createClient(connection, GoogleStorageClient.class);

        } catch (ConfigurationException e) {
			throw new UserError(this, e, "google.configuration_read");
		}

        // Both parts come from the same path string, for example a path naming bucket b and object
        // dir/name.txt.
        String bucketName = GoogleStorageFile.getBucketName(filePath);
        String fileName = GoogleStorageFile.getFileName(filePath);

		// disallow double path separators
		if (fileName.contains(GoogleStorageFile.getDelimiter() + GoogleStorageFile.getDelimiter())) {
			// A file name that contains the delimiter twice in a row is rejected before any
			// connection is opened.
			throw new UserError(this, "google.path_delimiter", fileName);
		}

		try {

            // The connected storage handle is used directly for the low-level write channel.
            Storage concreteClient = client.createConnection();
            BlobId blobId = BlobId.of(bucketName, fileName);

			LogService.getRoot().finer("Writing to bucket " + bucketName + " file " + fileName + "...");
            // The blob's content encoding is the process root's configured encoding name.
            BlobInfo.Builder builder = BlobInfo.newBuilder(blobId)
                    .setContentEncoding(Encoding.getEncoding(getRoot()).name());

            // Content type is only set when it has text after trimming, so null or "  " leaves it
            // unset.
            if (contentType != null && !"".equals(contentType.trim())) {
                builder.setContentType(contentType);
            }

            BlobInfo blobInfo = builder.build();

            try (InputStream is = fileObject.openStream()) {

                // The loop copies every chunk into memory, so the whole file is held as one byte
                // array before any upload starts.
                byte[] buffer = new byte[BYTE_BUFFER_SIZE];
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                int len = is.read(buffer);

                while (len != -1) {
                    os.write(buffer, 0, len);
                    len = is.read(buffer);
                }

                // The channel is opened only after the input stream has been fully read.
                WriteChannel ch = concreteClient.writer(blobInfo);

                try {
                    // All the bytes are handed to the channel in a single write; the finally block
                    // closes the channel even when the write fails.
                    ch.write(ByteBuffer.wrap(os.toByteArray()));

                } finally {
                    // make sure we close the channel
                    ch.close();
                }
            }
		} catch (StorageException se) {
			// Storage errors from the client library are unchecked, and are turned into a user
			// error with the service message.
			throw new UserError(this, se, "google.storage_exception", se.getMessage());
		} catch (IOException e) {
			// Covers failures while reading the input stream and while writing or closing the
			// channel.
			throw new UserError(this, e, "google.io_exception", e.getMessage());
		}

		// just pass through the file object
		fileOutputPort.deliver(fileObject);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The base list supplies the connection parameters first, followed by the path and the
		// content type.
		List<ParameterType> parameterTypes = super.getParameterTypes();

		ParameterType type = new ParameterTypeRemoteFile(
				PARAMETER_FILE, "The filename for the file on Google Storage.",
				new GoogleStorageFileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);

		type = new ParameterTypeString(
				PARAMETER_CONTENT_TYPE, "The content-type for the file, e.g. 'text/plain'", true, true);
		parameterTypes.add(type);

		return parameterTypes;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Marks processes saved before the connection-management change so that they keep their
		// old behaviour.
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}
}
