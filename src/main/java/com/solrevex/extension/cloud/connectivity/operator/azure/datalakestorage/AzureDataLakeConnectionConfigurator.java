/*
 * Defines the Azure Data Lake Storage Gen1 connection type: its id, the connection class, the four
 * parameters AzureDataLakeConnection reads to build its client, and the base key for its texts.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;

import java.util.LinkedList;
import java.util.List;

/**
 * Connection handler for Azure Data Lake Storage Gen1: the account's fully qualified domain name and the Active
 * Directory application (client id, client key and its OAuth 2.0 token endpoint) that signs in to it.
 */
public class AzureDataLakeConnectionConfigurator extends ConnectionAdapterHandler<AzureDataLakeConnection> {

	/**
	 * AzureDataLakeConnection returns this id as its type, which ties its connections to this
	 * handler.
	 */
	public static final String TYPE_ID = "cloud-azure-datalakestorage";

	/**
	 * AzureDataLakeConnection reads these keys when it creates a client: the account name as the
	 * host, and the other three for the client-credentials token provider.
	 */
	public static final String PARAMETER_ACCOUNT_NAME = "account_name";
	public static final String PARAMETER_TOKEN_ENDPOINT = "token_endpoint";
	public static final String PARAMETER_CLIENT_ID = "client_id";
	public static final String PARAMETER_CLIENT_KEY = "client_key";

	public AzureDataLakeConnectionConfigurator() {
		super("cloud_connectivity");
	}

	@Override
	public Class<AzureDataLakeConnection> getConfigurableClass() {
		return AzureDataLakeConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> parameterTypes = new LinkedList<>();
		parameterTypes.add(new ParameterTypeString(PARAMETER_ACCOUNT_NAME,
				"The fully qualified domain name of the Azure Data Lake Storage Gen1 account, e.g. myaccount.azuredatalakestore.net. "
						+ "An address that starts with http:// is reached without TLS.", false, false));
		parameterTypes.add(new ParameterTypeString(PARAMETER_TOKEN_ENDPOINT,
				"The OAuth 2.0 token endpoint of the Active Directory application, e.g. "
						+ "https://login.microsoftonline.com/<tenant id>/oauth2/token.", false, false));
		parameterTypes.add(new ParameterTypeString(PARAMETER_CLIENT_ID, "The application (client) ID of the Active Directory application.", false, false));

		// Only the client key is a password parameter, and it is marked as required and non-expert
		// explicitly.
		ParameterType type = new ParameterTypePassword(PARAMETER_CLIENT_KEY, "The client key (secret) of the Active Directory application.");
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);
		return parameterTypes;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.azure.datalake";
	}
}
