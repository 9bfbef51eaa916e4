/*
 * Checks the suggestion provider for Salesforce object names against a local Salesforce server.
 * With a connected operator it gives the organization's objects, and with no connection it gives
 * an empty list.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.operator.Operator;

import java.util.List;

import org.junit.jupiter.api.Test;

import localservers.salesforce.SalesforceServer;

/**
 * Object name suggestions come from the organization of the operator's connection.
 */
class SalesforceObjectSuggestionProviderTest {

	@Test
	void suggestsTheObjectsOfTheConnectedOrganization() throws Exception {
		// Try-with-resources closes the server even when an assertion fails.
		try (SalesforceServer server = new SalesforceServer(0)) {
			Operator operator = SalesforceTestOperator.connectedTo(server);
			assertEquals(List.of("Account", "Contact"),
					new SalesforceObjectSuggestionProvider(operator).getSuggestions(operator, null));
			// connectedTo(null) builds the operator without wiring its connection port. The
			// provider then has no connection and must answer with an empty list rather than fail.
			Operator unconnected = SalesforceTestOperator.connectedTo(null);
			assertEquals(List.of(), new SalesforceObjectSuggestionProvider(unconnected).getSuggestions(unconnected, null));
		}
	}
}
