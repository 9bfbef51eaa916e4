/*
 * Registers the Dropbox connection type with the connection framework. It names DropboxConnection
 * as the class to configure and supplies that class's only parameter: a required OAuth token field
 * whose value is obtained through DropboxOAuth.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.tools.I18N;

import java.util.Collections;
import java.util.List;

/**
 * Connection Configurator for Dropbox.
 */
public class DropboxConnectionConfigurator extends ConnectionAdapterHandler<DropboxConnection> {

	/**
	 * DropboxConnection.getTypeId returns this value, and DropboxFileSystemView looks adapters up
	 * by it.
	 */
	public static final String TYPE_ID = "cloud-dropbox";
	public static final String PARAMETER_ACCESS_TOKEN = "access_token";
	/**
	 * Evaluates to basic.access_token.
	 */
	public static final String FULL_PARAMETER_ACCESS_TOKEN = "basic" + "." + PARAMETER_ACCESS_TOKEN;
	/**
	 * Constructor
	 */
	public DropboxConnectionConfigurator() {
		super("cloud_connectivity");
	}

	@Override
	public Class<DropboxConnection> getConfigurableClass() {
		return DropboxConnection.class;
	}


	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		ParameterType type = new ParameterTypeOAuth(
				DropboxConnectionConfigurator.PARAMETER_ACCESS_TOKEN,
				I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.token.message"),
				new DropboxOAuth()
		);
		// The token must be required because DropboxConnection builds its client from this
		// parameter, and its test action reports failure on an empty token.
		type.setOptional(false);
		return Collections.singletonList(type);
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.dropbox";
	}

}
