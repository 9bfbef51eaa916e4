/*
 * Defines the Azure Blob Storage connection type: its id, the class that connections of this type
 * are made as, the three parameters a user fills in, and the base key for its texts.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;

import java.util.LinkedList;
import java.util.List;

/**
 * Connection handler for Azure Blob Storage: an account name, its key and the protocol of the endpoint, from which
 * {@link AzureBlobConnection} builds its connection string.
 */
public class AzureBlobstorageConnectionConfigurator extends ConnectionAdapterHandler<AzureBlobConnection> {

	/**
	 * Must equal the type id string the blob writer passes when declaring and looking up its
	 * connection.
	 */
	public static final String TYPE_ID = "cloud-azure-blobstorage";

	public static final String PARAMETER_ACCOUNT_NAME = "account_name";
	public static final String PARAMETER_ACCOUNT_KEY = "account_key";
	public static final String PARAMETER_ENDPOINT = "endpoint";

	/** The protocols of the endpoint; the first is the default. */
	public static final String[] ENDPOINT_CATEGORIES = {"https", "http"};

	public AzureBlobstorageConnectionConfigurator() {
		super("cloud_connectivity");
	}

	@Override
	public Class<AzureBlobConnection> getConfigurableClass() {
		return AzureBlobConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> parameterTypes = new LinkedList<>();
		parameterTypes.add(new ParameterTypeString(PARAMETER_ACCOUNT_NAME, "The Azure Blob Storage account name.", false, false));

		// The account key is a password parameter and is marked as required and non-expert
		// explicitly.
		ParameterType type = new ParameterTypePassword(PARAMETER_ACCOUNT_KEY, "The Azure Blob Storage account key.");
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);

		// Index 0 makes https the default protocol; since the choice is taken from
		// ENDPOINT_CATEGORIES, reordering that array changes the default.
		parameterTypes.add(new ParameterTypeCategory(PARAMETER_ENDPOINT,
				"The protocol used to connect to Azure Blob Storage.", ENDPOINT_CATEGORIES, 0));
		return parameterTypes;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.azure.blobstorage";
	}
}
