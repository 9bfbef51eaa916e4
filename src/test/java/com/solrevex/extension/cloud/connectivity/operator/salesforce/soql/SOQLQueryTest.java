/*
 * Checks SOQLQuery against the plug-in's SOQL grammar. It covers parsing into object, fields,
 * condition and limit, writing back with toString, and line-breaking with formatQuery. It also
 * covers reading object and field names from a raw query, and refusing queries the grammar or the
 * simple editor cannot take.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.operator.salesforce.soql.SOQLParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Parsing, validation and formatting of SOQL queries with the plug-in's grammar.
 */
class SOQLQueryTest {

	@Test
	void simpleQueryIsReadAndWrittenBack() throws InvalidSOQLQuery {
		// Lower-case keywords and loose spacing are accepted on input.
		SOQLQuery query = new SOQLQuery("select Name, Industry from Account where (Name like 'A%') or "
				+ "(Industry not in ('Technology', 'Energy')) order by Name desc, Industry limit 10");
		assertEquals("Account", query.getObject());
		assertEquals(List.of("Name", "Industry"), query.getFields());
		// Two conditions joined by or mark the query as an OR condition.
		assertTrue(query.isOrCondition());
		assertEquals(10, query.getLimit());
		// toString upper-cases the keywords and puts each clause on its own line. It adds ASC to
		// the sort field that had no direction and drops the spaces inside the IN list.
		String written = "SELECT Name, Industry FROM Account\nWHERE (Name like 'A%') OR (Industry not in "
				+ "('Technology','Energy'))\nORDER BY Name DESC, Industry ASC\nLIMIT 10";
		assertEquals(written, query.toString());
		// Parsing the written form again yields the same text, so toString output round-trips.
		assertEquals(written, new SOQLQuery(written).toString());
		// Order is a keyword in ORDER BY, yet it is still read as the object name after FROM.
		assertEquals("Order", new SOQLQuery("SELECT Id FROM Order ORDER BY Id").getObject());
	}

	@Test
	void advancedQueryIsFormattedAndItsNamesRead() throws InvalidSOQLQuery {
		String soql = "select Id, Name, (select LastName from Contacts) from Account where Name != null and "
				+ "CreatedDate > 2020-01-01T00:00:00Z group by Id, Name order by Name desc nulls last limit 5 "
				+ "offset 10 for view";
		// formatQuery only breaks lines before clauses and spaces the parentheses; unlike toString
		// it keeps keyword case as typed.
		assertEquals("select Id, Name, ( select LastName from Contacts ) from Account\n"
				+ "where Name != null and CreatedDate > 2020-01-01T00:00:00Z\ngroup by Id, Name\n"
				+ "order by Name desc nulls last\nlimit 5\noffset 10 for view", SOQLQuery.formatQuery(soql));
		// The subquery's relationship name counts as an object name.
		assertEquals(List.of("Account", "Contacts"), SOQLQuery.getObjectNames(soql));
		// Without an object argument only the top-level fields are read, not the subquery's
		// LastName.
		assertEquals(List.of("Id", "Name"), SOQLQuery.getFieldAliases(soql));
		assertEquals(List.of("LastName"), SOQLQuery.getFieldAliases(soql, "Contacts"));
		// Asking by relationship name picks only that subquery, even with a second subquery
		// present.
		assertEquals(List.of("LastName"), SOQLQuery.getFieldAliases("SELECT Id, (SELECT LastName FROM Contacts), "
				+ "(SELECT Name FROM Partner_Contacts__r) FROM Account", "Contacts"));
		// An aggregate with an alias is named by its alias.
		assertEquals(List.of("Id", "total"),
				SOQLQuery.getFieldNames("SELECT Id, COUNT(Name) total FROM Account GROUP BY Id"));
		// Unaliased COUNT() is named aggregation, and the first unaliased aggregate with a field
		// is named expr0. toLabel and convertCurrency keep the field's name.
		assertEquals(List.of("aggregation", "total", "expr0", "Industry", "AnnualRevenue"),
				SOQLQuery.getFieldAliases("SELECT COUNT(), COUNT(Id) total, MAX(CreatedDate), toLabel(Industry), "
						+ "convertCurrency(AnnualRevenue) FROM Account WHERE CreatedDate = LAST_N_DAYS:30"));
	}

	@Test
	void brokenQueriesAreRefused() {
		// AND and OR mixed without parentheses are refused.
		assertFalse(SOQLQuery.isValidQuery("SELECT Id FROM Account WHERE Name = 'a' AND Id = 'b' OR Id = 'c'"));
		// String values must be in single quotes.
		assertFalse(SOQLQuery.isValidQuery("SELECT Id FROM Account WHERE Name = \"a\""));
		InvalidSOQLQuery error = assertThrows(InvalidSOQLQuery.class,
				() -> SOQLQuery.formatQuery("SELECT Id, FROM Account"));
		// The error names the line and column of the token the parser could not place.
		assertTrue(error.getMessage().startsWith("Line 1, column 12: extraneous input 'FROM'"), error.getMessage());
		// valid, but more than the simple editor shows
		assertTrue(SOQLQuery.isValidQuery("SELECT COUNT() FROM Account"));
		// The constructor takes only the forms the simple editor shows, so this valid count query
		// still throws.
		assertThrows(InvalidSOQLQuery.class, () -> new SOQLQuery("SELECT COUNT() FROM Account"));
		// filter values of the simple editor
		assertFalse(parses("'a', 'b'", false));
		assertTrue(parses("'a', 'b'", true));
		assertFalse(parses("Name", false));
	}

	/**
	 * Runs one of the grammar's EOF rules and reads the outcome off the error listener, which
	 * collects the parser's syntax errors.
	 */
	private static boolean parses(String value, boolean list) {
		CustomErrorListener errors = new CustomErrorListener();
		SOQLParser parser = SOQLQuery.createSOQLParser(value, errors);
		if (list) {
			parser.simpleSetvaluelistEOF();
		} else {
			parser.valueEOF();
		}
		return !errors.containsError();
	}
}
