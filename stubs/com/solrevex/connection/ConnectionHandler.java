// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.connection;

import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;

/**
 * Handles one type of connection: creates, validates and tests its connections.
 */
public interface ConnectionHandler {

	ConnectionInformation createNewConnectionInformation(String name);

	void initialize();

	boolean isInitialized();

	String getType();

	ValidationResult validate(ConnectionInformation information);

	TestResult test(TestExecutionContext<ConnectionInformation> context);
}
