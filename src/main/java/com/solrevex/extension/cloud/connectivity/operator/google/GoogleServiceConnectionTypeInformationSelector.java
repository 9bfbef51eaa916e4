package com.solrevex.extension.cloud.connectivity.operator.google;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.extension.cloud.connectivity.connection.util.MultipleConnectionTypeInformationSelector;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Selects a Google service connection and checks that it gives access to one of the services the operator works
 * with.
 */
public class GoogleServiceConnectionTypeInformationSelector extends MultipleConnectionTypeInformationSelector {

	private final Collection<GoogleService> acceptedServices;

	/**
	 * @param operator
	 * 		the operator whose connection is selected
	 * @param acceptedServices
	 * 		the services the operator works with
	 */
	public GoogleServiceConnectionTypeInformationSelector(Operator operator, Collection<GoogleService> acceptedServices) {
		super(operator, "cloud_connectivity:" + GoogleServiceConnectionConfigurator.TYPE_ID);
		this.acceptedServices = acceptedServices;
	}

	@Override
	protected ProcessSetupError performAdditionalConnectionChecks(Operator operator, String connectionTypeUsed) {
		if (!getAcceptedConnectionTypes().contains(connectionTypeUsed)) {
			return null;
		}
		ConnectionInformation information;
		try {
			information = getConnection();
		} catch (UserError e) {
			// the connection itself is not at hand yet, only its type
			return null;
		}
		Map<String, String> values = new HashMap<>();
		for (ConfigurationParameter parameter : information.getConfiguration().getParameters(ConnectionAdapterHandler.GROUP)) {
			if (parameter.getValue() != null) {
				values.put(parameter.getName(), parameter.getValue());
			}
		}
		GoogleServiceConnection connection = new GoogleServiceConnection();
		connection.configure(values);
		Collection<GoogleService> supported = connection.getSupportedServices();
		if (supported.stream().anyMatch(acceptedServices::contains)) {
			return null;
		}
		return createProcessSetupError(operator, "google.selector.missing_service", names(acceptedServices), names(supported));
	}

	private static String names(Collection<GoogleService> services) {
		return services.stream().map(GoogleService::getAccessScopeDisplayName).collect(Collectors.joining(", "));
	}
}
