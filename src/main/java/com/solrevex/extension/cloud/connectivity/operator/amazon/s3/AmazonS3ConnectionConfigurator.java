/*
 * Declares the Amazon S3 connection type: its type id, its parameter keys, and the parameters a
 * user fills in to configure an AmazonS3Connection. getParameterTypes builds those parameters in a
 * fixed order and links their visibility through conditions on two boolean flags, the default
 * credential provider chain flag and the custom endpoint flag. The region choices come from a
 * static list built once when the class loads, starting with the autodetect entry. The type id is
 * the key that AmazonS3Delete and AmazonS3FileSystemView pass to ConnectionAdapterHandler to reach
 * this connection type.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.regions.Regions;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.LinkedList;
import java.util.List;

public class AmazonS3ConnectionConfigurator extends ConnectionAdapterHandler<AmazonS3Connection> {

    /**
     * Key for this connection type; the operators in this package pass it to
     * ConnectionAdapterHandler both to build the connection parameter and to fetch the configured
     * AmazonS3Connection.
     */
    public static final String TYPE_ID = "cloud-amazon-s3";

    /**
     * Keys of the parameters built in getParameterTypes; the dependency conditions there name the
     * two flag parameters they watch through these same constants.
     */
    public static final String PARAMETER_DEFAULT_CREDENTIAL_PROVIDER_CHAIN	= "default_provider_credential_chain";
    public static final String PARAMETER_ACCESS_KEY_ID	= "access_key_id";
    public static final String PARAMETER_SECRET_KEY = "secret_key";
    public static final String PARAMETER_SESSION_TOKEN = "session_token";
    public static final String PARAMETER_USE_CUSTOM_ENDPOINT = "use_custom_endpoint";
    public static final String PARAMETER_REGION = "region";
    public static final String PARAMETER_ENDPOINT_URL = "endpoint_url";
    public static final String PARAMETER_BUCKET = "bucket";
    public static final String PARAMETER_DELIMITER = "delimiter";
    public static final String PARAMETER_KMS_KEY = "kms_key_id";

    /**
     * The first region choice, which lets the region be detected automatically.
     */
    public static final String AUTODETECT_S3_REGION = "autodetect S3 region";

    /**
     * AUTODETECT_S3_REGION is added first, so index 0 of the region category (its default) means
     * autodetect. The Regions names follow in enum order. getRegionNames hands out this
     * shared list itself, so a caller that adds to it changes every later region parameter.
     */
    private static final List<String>  regionNames = new LinkedList<>();
    static {
        regionNames.add(AUTODETECT_S3_REGION);
        for (Regions region : Regions.values()) {
            regionNames.add(region.getName());
        }
    }
    public static List<String> getRegionNames() {
        return regionNames;
    }

    /**
     * Must call super with the category.
     */
    public AmazonS3ConnectionConfigurator() {
        super("cloud_connectivity");
    }

    @Override
    public Class<AmazonS3Connection> getConfigurableClass() {
        return AmazonS3Connection.class;
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler handler) {
        // A new list and new parameter objects are built on every call, so the conditions always
        // refer to the handler passed in this time.
        List<ParameterType> parameterTypes = new LinkedList<>();

        ParameterType type = new ParameterTypeBoolean(PARAMETER_DEFAULT_CREDENTIAL_PROVIDER_CHAIN,
                "Set this to true if you want to use the AWS Default Credential Provider Chain. " +
                        "The default credential provider chain looks for credentials in this order: " +
                        "1. Environment variables, 2. Java system properties, 3. Web Identity Token credentials, " +
                        "4. The default credential profiles file, 5. Amazon ECS container credentials, " +
                        "6. Instance profile credentials",
                /* default */false,
                /* optional */true);
        parameterTypes.add(type);

        type = new ParameterTypeString(PARAMETER_ACCESS_KEY_ID, "The AWS access key ID.", false, false);
        // The access key is tied to the default chain flag being false, so explicit keys apply
        // only when the chain is not used; the secret key below carries the same condition.
        type.registerDependencyCondition(new BooleanParameterCondition(handler,
                PARAMETER_DEFAULT_CREDENTIAL_PROVIDER_CHAIN, true, false));
        parameterTypes.add(type);

        type = new ParameterTypePassword(PARAMETER_SECRET_KEY, "The AWS secret key.");
        type.setOptional(false);
        type.setExpert(false);
        type.registerDependencyCondition(new BooleanParameterCondition(handler,
                PARAMETER_DEFAULT_CREDENTIAL_PROVIDER_CHAIN, true, false));
        parameterTypes.add(type);

        // The session token has no condition, so it stays available whether or not the default
        // chain is used.
        type = new ParameterTypeString(PARAMETER_SESSION_TOKEN, "The AWS session token.", true, false);
        parameterTypes.add(type);

        type = new ParameterTypeBoolean(PARAMETER_USE_CUSTOM_ENDPOINT,
                "Set this to true if you want to use an S3 API compatible storage service other than Amazon S3. " +
                "In that case, you will need to provide the endpoint URL of that service. " +
                "If set to false (default), you can explicitly specify the Amazon S3 region.",
                /* default */false,
                /* optional */true);
        parameterTypes.add(type);

        // The region is tied to the custom-endpoint flag being false and the endpoint URL to it
        // being true, so only one of the two is in effect.
        type = new ParameterTypeCategory(PARAMETER_REGION, "The Amazon S3 region in which the bucket resides.",
                getRegionNames().toArray(new String[0]), 0);
        type.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_USE_CUSTOM_ENDPOINT, true,
                false));
        parameterTypes.add(type);

        type = new ParameterTypeString(PARAMETER_ENDPOINT_URL,
                "The endpoint URL which pointing to an S3 API compatible storage service.","http://s3.amazonaws.com",true);
        type.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_USE_CUSTOM_ENDPOINT, true,
                true));
        parameterTypes.add(type);

        // The empty default leaves no bucket fixed for the connection.
        type = new ParameterTypeString(PARAMETER_BUCKET,
                "The bucket for this connection. If not set, " +
                "will try to list all buckets.", "", true);
        parameterTypes.add(type);

        // AmazonS3FileSystemView uses the connection's delimiter as its root path and as the
        // separator for AmazonS3File paths.
        type = new ParameterTypeString(PARAMETER_DELIMITER,
                "The delimiter for folders.","/",true);
        parameterTypes.add(type);

        type = new ParameterTypeString(PARAMETER_KMS_KEY,
                "The optional Key Management Service (KMS) master key id which should be used to decrypt/encrypt files " +
                "which are downloaded from/uploaded to S3. Can be left blank if encryption is not used.",true);
        parameterTypes.add(type);

        return parameterTypes;
    }

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

    @Override
    public String getI18NBaseKey() {
        return "cloud.amazon.s3";
    }
}
