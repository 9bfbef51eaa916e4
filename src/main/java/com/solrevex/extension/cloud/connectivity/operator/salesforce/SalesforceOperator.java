package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.extension.cloud.connectivity.connection.util.CachedSalesforceConnection;

/**
 * helper interface for salesforce operators
 */
public interface SalesforceOperator {

	/**
	 * get cached salesforce access
	 *
	 * @return cached connection
	 */
	CachedSalesforceConnection getCachedConnection();

	/**
	 * get the connection information selector
	 *
	 * @return connection information selector
	 */
	ConnectionInformationSelector getConnectionInformationSelector();

}
