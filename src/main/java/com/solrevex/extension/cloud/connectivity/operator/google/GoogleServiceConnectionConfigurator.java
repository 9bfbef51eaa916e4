/*
 * Builds the form for a Google service connection: a required project ID, a service-account switch
 * that starts off, an optional private key entered as a password, an optional OAuth token obtained
 * through GoogleOAuth, and a required access-scopes string. Each parameter's description is read
 * from the GUI message bundle, keyed by the parameter name. The constructor's group
 * "cloud_connectivity" and TYPE_ID together form the handler type
 * "cloud_connectivity:google-cloud-storage", which the connection selector and the GUI registry
 * look up.
 */
package com.solrevex.extension.cloud.connectivity.operator.google;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.I18N;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection Configurator for Google services: a user's OAuth token, or a service account's key with chosen access
 * scopes.
 */
public class GoogleServiceConnectionConfigurator extends ConnectionAdapterHandler<GoogleServiceConnection> {

	public static final String TYPE_ID = "google-cloud-storage";

	/**
	 * These keys are also the middle part of the message keys built in description, so renaming
	 * one needs a matching bundle entry; for example, project_id reads
	 * "gui.parameter.cloud.google.project_id.message".
	 */
	public static final String PARAMETER_PROJECT_ID = "project_id";
	public static final String PARAMETER_USE_SERVICE_ACCOUNT = "use_service_account";
	public static final String PARAMETER_PRIVATE_KEY = "private_key_file_content";
	public static final String PARAMETER_ACCESS_TOKEN = "access_token";
	public static final String PARAMETER_ACCESS_SCOPES = "access_scopes";

	/**
	 * Constructor
	 */
	public GoogleServiceConnectionConfigurator() {
		super("cloud_connectivity");
	}

	@Override
	public Class<GoogleServiceConnection> getConfigurableClass() {
		return GoogleServiceConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeString(PARAMETER_PROJECT_ID, description(PARAMETER_PROJECT_ID), true));
		types.add(new ParameterTypeBoolean(PARAMETER_USE_SERVICE_ACCOUNT, description(PARAMETER_USE_SERVICE_ACCOUNT), false));
		// The key and the token are both optional here, because a connection uses a user's token
		// or a service account's key, not both, so the form itself demands neither.
		ParameterType type = new ParameterTypePassword(PARAMETER_PRIVATE_KEY, description(PARAMETER_PRIVATE_KEY));
		type.setOptional(true);
		types.add(type);
		type = new ParameterTypeOAuth(PARAMETER_ACCESS_TOKEN, description(PARAMETER_ACCESS_TOKEN), new GoogleOAuth());
		type.setOptional(true);
		types.add(type);
		// Without a chosen value, the scopes default to the registry's legacy scope, the Google
		// Storage read scope, so a connection made before scopes could be chosen keeps Storage
		// access.
		types.add(new ParameterTypeString(PARAMETER_ACCESS_SCOPES, description(PARAMETER_ACCESS_SCOPES),
				GoogleServiceRegistry.defaultLegacyAccessScope(), false));
		return types;
	}

	private static String description(String key) {
		return I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.google." + key + ".message");
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}
}
