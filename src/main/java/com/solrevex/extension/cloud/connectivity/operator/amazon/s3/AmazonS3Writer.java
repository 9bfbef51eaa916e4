/*
 * Uploads the file object from the input port to Amazon S3 and passes the same object on to the
 * output port. doWork resolves the connection and lets it split the file parameter into a bucket
 * and an object key. It refuses a path that names only the bucket or whose key holds a doubled
 * delimiter. It then builds a PutObjectRequest with content encoding, an optional content type and
 * optional KMS server-side encryption, and sends it with the client returned by createConnection.
 * AWS service errors are mapped by HTTP status to specific user errors, and other client errors
 * become a connection failure.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.Operator;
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
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.solrevex.tools.io.Encoding;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The general operator for writing files to an Amazon S3 endpoint
 *
 */
public class AmazonS3Writer extends Operator implements ConnectionSelectionProvider {

	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";
	/**
	 * Optional parameter; a null or blank value leaves the content type unset in the object
	 * metadata.
	 */
	public static final String PARAMETER_CONTENT_TYPE = "content_type";

	private ConnectionInformationSelector selector;

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Accepts only FileObject data. The output port receives this same object once the upload
	 * succeeds.
	 */
	private InputPort fileInputPort = getInputPorts().createPort("file", FileObject.class);
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");

	/**
	 * exposed constructor for the process
	 */
	public AmazonS3Writer(OperatorDescription description) {
		super(description);

		// Input metadata passes to the output unchanged, which matches doWork delivering the input
		// object itself.
		getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		FileObject fileObject = fileInputPort.getData(FileObject.class);

		AmazonS3Connection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);
		String contentType = getParameterAsString(PARAMETER_CONTENT_TYPE);
		try {
			connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "cloud-amazon-s3");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "amazon.configuration_read");
		}

		// The connection derives both the bucket and the key from the path; the checks below
		// handle the case where the key comes back empty.
		String bucketName = connection.getBucketName(filePath);
		String fileName = connection.getFileName(filePath);

		// Example with delimiter "/": the path "mybucket/" strips to "mybucket". If that equals
		// the derived bucket, the key is missing and the parameter counts as undefined. Any other
		// non-empty path becomes the whole key.
		if (fileName.isEmpty() && !filePath.isEmpty()) {
			if (bucketName.equals(StringUtils.strip(filePath, connection.getDelimiter()))) {
				// the path names only the bucket, with no file name below it
				throw new UndefinedParameterError(PARAMETER_FILE, this);
			}
			// a bare file name in the bucket of the connection's bucket parameter
			fileName = filePath;
		}

		// For example, the key "data//out.csv" is refused here before any connection is made.
		if (fileName.contains(connection.getDelimiter() + connection.getDelimiter())) {
			// we can not allow empty directories, so don't allow double delimiter
			throw new UserError(this, "amazon.path_delimiter", fileName);
		}

		try {
			// we need the amazon client for the file upload
			AmazonS3 client = connection.createConnection();

			// The content encoding is always set from the root operator's encoding. The content
			// type is set only when the parameter is non-blank.
			ObjectMetadata fileMD = new ObjectMetadata();


			// provide the file's encoding for the content-encoding
			fileMD.setContentEncoding(Encoding.getEncoding(getRoot()).name());
			if (contentType != null && !"".equals(contentType.trim())) {
				fileMD.setContentType(contentType);
			}
			// we include the fileStream and metadata here:
			PutObjectRequest putRequest = new PutObjectRequest(bucketName, fileName,
					fileObject.openStream(), fileMD);

			// A null or blank KMS key sends the request without KMS encryption parameters.
			String kmsKey = connection.getKMSKey();
			if (kmsKey != null && !kmsKey.trim().isEmpty()) {
				putRequest.withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(kmsKey));
			}
			// and this is the upload itself
			client.putObject(putRequest);


		} catch (AmazonServiceException ase) {
			// The status codes map to distinct messages: 401 is unauthorized, 403 is forbidden
			// with path and bucket, 404 is bucket not found, and any other code is a generic
			// rejection carrying the message, status and error code.
			if (ase.getStatusCode() == 401) {
				throw new UserError(this, ase, "amazon.request_reject.unauthorized");
			} else if (ase.getStatusCode() == 403) {
				throw new UserError(this, ase, "amazon.request_reject.forbidden", filePath, bucketName);
			} else if (ase.getStatusCode() == 404) {
				// the bucket does not exist
				throw new UserError(this, ase, "amazon.request_reject.bucket_not_found", bucketName);
			} else {
				throw new UserError(this, ase, "amazon.request_reject", ase.getMessage(), ase.getStatusCode(), ase.getErrorCode());
			}
		} catch (AmazonClientException ace) {
			// AmazonServiceException is a subclass of AmazonClientException, so this catch gets
			// only the client-side failures that the service branch above did not handle.
			throw new UserError(this, ace, "amazon.connection_failed", ace.getMessage());
		}

		// Reached only after a successful upload; the input object is delivered unchanged.
		fileOutputPort.deliver(fileObject);

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();
		// connection params
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"The Amazon S3 connection.", "cloud-amazon-s3");
		// The connection parameters follow the inherited ones, then come the required file
		// parameter and the content type.
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-amazon-s3", configurable));

		// The path of the Amazon S3 blob to write
		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The filename for the file on Amazon S3.", new AmazonS3FileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		type.setPrimary(true);
		parameterTypes.add(type);

		type = new ParameterTypeString(PARAMETER_CONTENT_TYPE, "The content-type for the file, e.g. 'text/plain'", true, true);
		parameterTypes.add(type);

		return parameterTypes;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return selector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		this.selector = selector;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Adds the new-connection-management marker to the inherited incompatible version changes.
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}
}
