// Stand-in for Salesforce's SOQL engine behind the SOAP partner API stand-in SalesforceServer: written from the
// SOQL language, not from Salesforce's code.
package localservers.salesforce;

import com.sforce.soap.partner.fault.ApiQueryFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidFieldFault;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.MalformedQueryFault;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import localservers.salesforce.SalesforceOrg.ChildRelationship;
import localservers.salesforce.SalesforceOrg.FieldDef;
import localservers.salesforce.SalesforceOrg.ObjectDef;

/**
 * Runs a SOQL query on the records of one object: {@code SELECT field, ... | COUNT() FROM object [WHERE condition]
 * [ORDER BY field [ASC|DESC] [NULLS FIRST|LAST], ...] [LIMIT n] [OFFSET n]}. Conditions compare a field with a value
 * (=, !=, <>, <, <=, >, >=, LIKE, IN, NOT IN), are joined by AND or by OR and grouped with parentheses and NOT.
 * A field may also be a subquery on a child relationship of the object, {@code (SELECT field, ... FROM Contacts
 * [WHERE ...] [ORDER BY ...] [LIMIT n])}, run on the child records of each record. Relationship fields, semi-joins,
 * aggregates other than COUNT() and date literals are refused as not supported.
 * Errors are the partner API's query faults, with the query, a caret under the error and its row and column.
 */
final class SoqlRunner {

	/**
	 * The answer: the object, the selected fields and subqueries and the matching records in order (each with the
	 * records of its subqueries under the relationship's name).
	 */
	static final class Result {
		ObjectDef object;
		final List<FieldDef> fields = new ArrayList<>();
		final List<Result> subqueries = new ArrayList<>();
		ChildRelationship relationship;
		boolean countOnly;
		List<Map<String, Object>> records;
		private Predicate<Map<String, Object>> condition = r -> true;
		private Comparator<Map<String, Object>> order;
		private long limit = Long.MAX_VALUE;
		private long offset;

		/** @return copies of the records that match, in order, each with the answers of the subqueries */
		private List<Map<String, Object>> find(Collection<Map<String, Object>> all) {
			List<Map<String, Object>> matching = new ArrayList<>();
			all.stream().filter(condition).forEach(r -> matching.add(new HashMap<>(r)));
			if (order != null) {
				matching.sort(order);
			}
			List<Map<String, Object>> found = matching.stream().skip(offset).limit(limit).collect(Collectors.toList());
			for (Map<String, Object> record : found) {
				for (Result sub : subqueries) {
					record.put(sub.relationship.name, sub.find(sub.object.records.values().stream()
							.filter(c -> record.get("Id").equals(c.get(sub.relationship.field.name)))
							.collect(Collectors.toList())));
				}
			}
			return found;
		}
	}

	private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:\\\\.|[^'\\\\])*')"
			+ "|(\\d{4}-\\d{2}-\\d{2}(?:T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+-]\\d{2}:\\d{2}))?)(?![\\w.])"
			+ "|([+-]?\\d*\\.?\\d+)(?![\\w.])|([A-Za-z][\\w.]*(?::\\d+)?)|(<=|>=|!=|<>|[=<>(),]))");

	private final String query;
	private final List<String> tokens = new ArrayList<>();
	private final List<Integer> positions = new ArrayList<>();
	private int index;

	private SoqlRunner(String query) throws ApiQueryFault {
		this.query = query;
		Matcher matcher = TOKEN.matcher(query);
		int position = 0;
		while (position < query.length()) {
			matcher.region(position, query.length());
			if (!matcher.lookingAt()) {
				if (query.substring(position).isBlank()) {
					break;
				}
				throw fault(new MalformedQueryFault(), position, "unexpected token: " + query.charAt(position));
			}
			for (int group = 1; group <= 5; group++) {
				if (matcher.group(group) != null) {
					tokens.add(matcher.group(group));
					positions.add(matcher.start(group));
				}
			}
			position = matcher.end();
		}
	}

	/**
	 * Runs the query on the organization's records.
	 */
	static Result run(SalesforceOrg org, String query) throws ApiQueryFault {
		synchronized (org) {
			return new SoqlRunner(query).run(org);
		}
	}

	private Result run(SalesforceOrg org) throws ApiQueryFault {
		Result result = select(org, null);
		if (index < tokens.size()) {
			throw fault(new MalformedQueryFault(), index, "unexpected token: " + tokenAt(index));
		}
		result.records = result.find(result.object.records.values());
		return result;
	}

	/** Reads a SELECT: the query, or with a parent object a subquery on one of its child relationships. */
	private Result select(SalesforceOrg org, ObjectDef parent) throws ApiQueryFault {
		Result result = new Result();
		expect("SELECT");
		List<Integer> fieldTokens = new ArrayList<>();
		List<Integer> subqueryTokens = new ArrayList<>();
		if (isWord("COUNT") && "(".equals(peek(1))) {
			index += 2;
			expect(")");
			result.countOnly = true;
		} else {
			do {
				if (parent == null && "(".equals(peek(0)) && "SELECT".equalsIgnoreCase(peek(1))) {
					subqueryTokens.add(++index);
					for (int depth = 1; depth > 0; index++) {
						depth += "(".equals(tokenAt(index)) ? 1 : ")".equals(tokenAt(index)) ? -1 : 0;
					}
				} else {
					fieldTokens.add(index++);
				}
			} while (accept(","));
		}
		expect("FROM");
		int objectToken = index++;
		if (parent == null) {
			result.object = org.getObject(tokenAt(objectToken));
		} else {
			result.relationship = parent.children.get(tokenAt(objectToken).toLowerCase(Locale.ROOT));
			result.object = result.relationship == null ? null : result.relationship.child;
		}
		if (result.object == null) {
			throw fault(new InvalidSObjectFault(), objectToken, parent == null ? "sObject type '"
					+ tokenAt(objectToken) + "' is not supported." : "Didn't understand relationship '"
					+ tokenAt(objectToken) + "' in FROM part of query call.");
		}
		for (int token : fieldTokens) {
			result.fields.add(field(result.object, token));
		}
		int end = index;
		for (int token : subqueryTokens) {
			index = token;
			result.subqueries.add(select(org, result.object));
			expect(")");
		}
		index = end;
		if (accept("WHERE")) {
			result.condition = condition(result.object);
		}
		if (accept("ORDER")) {
			expect("BY");
			do {
				result.order = result.order == null ? sortKey(result.object)
						: result.order.thenComparing(sortKey(result.object));
			} while (accept(","));
		}
		result.limit = accept("LIMIT") ? number() : Long.MAX_VALUE;
		// Any OFFSET is accepted in this stub, unlike Salesforce, which refuses an OFFSET above
		// 2,000 with a NUMBER_OUTSIDE_VALID_RANGE error.
		result.offset = accept("OFFSET") ? number() : 0;
		return result;
	}

	private Predicate<Map<String, Object>> condition(ObjectDef object) throws ApiQueryFault {
		Predicate<Map<String, Object>> condition = term(object);
		String joiner = null;
		while (isWord("AND") || isWord("OR")) {
			String word = tokenAt(index).toUpperCase(Locale.ROOT);
			if (joiner != null && !joiner.equals(word)) {
				throw fault(new MalformedQueryFault(), index, "unexpected token: " + tokenAt(index));
			}
			joiner = word;
			index++;
			Predicate<Map<String, Object>> next = term(object);
			condition = "AND".equals(word) ? condition.and(next) : condition.or(next);
		}
		return condition;
	}

	private Predicate<Map<String, Object>> term(ObjectDef object) throws ApiQueryFault {
		if (accept("NOT")) {
			return term(object).negate();
		}
		if (accept("(")) {
			Predicate<Map<String, Object>> inner = condition(object);
			expect(")");
			return inner;
		}
		FieldDef field = field(object, index++);
		boolean not = accept("NOT");
		if (accept("IN")) {
			expect("(");
			if (isWord("SELECT")) {
				throw fault(new MalformedQueryFault(), index, "semi-join subqueries are not supported by this stand-in");
			}
			List<Object> values = new ArrayList<>();
			do {
				values.add(value(field));
			} while (accept(","));
			expect(")");
			Predicate<Map<String, Object>> in = r -> values.stream().anyMatch(v -> compare(r.get(field.name), v) == 0);
			return not ? in.negate() : in;
		}
		if (not) {
			throw fault(new MalformedQueryFault(), index, "unexpected token: " + tokenAt(index));
		}
		int operatorToken = index++;
		String operator = tokenAt(operatorToken).toUpperCase(Locale.ROOT);
		Object value = value(field);
		if ("LIKE".equals(operator)) {
			if (!field.isText() || value == null) {
				throw fault(new MalformedQueryFault(), operatorToken, "invalid operator on field: " + field.name);
			}
			Pattern like = Pattern.compile(((String) value).replaceAll("([^%_\\w])", "\\\\$1").replace("%", ".*")
					.replace("_", "."), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			return r -> r.get(field.name) != null && like.matcher((String) r.get(field.name)).matches();
		}
		switch (operator) {
			case "=":
				return r -> value == null ? r.get(field.name) == null : compare(r.get(field.name), value) == 0;
			case "!=":
			case "<>":
				return r -> value == null ? r.get(field.name) != null : compare(r.get(field.name), value) != 0;
			case "<":
			case "<=":
			case ">":
			case ">=":
				if (value == null || value instanceof Boolean) {
					throw fault(new MalformedQueryFault(), operatorToken, "invalid operator on field: " + field.name);
				}
				Predicate<Integer> test = "<".equals(operator) ? c -> c < 0 : "<=".equals(operator) ? c -> c <= 0
						: ">".equals(operator) ? c -> c > 0 : c -> c >= 0;
				return r -> r.get(field.name) != null && test.test(compare(r.get(field.name), value));
			default:
				throw fault(new MalformedQueryFault(), operatorToken, "unexpected token: " + tokenAt(operatorToken));
		}
	}

	/** Compares a record's value with a query value; a missing value differs from every value. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object recordValue, Object value) {
		if (recordValue == null || value == null) {
			return recordValue == value ? 0 : -2;
		}
		if (recordValue instanceof String) {
			return ((String) recordValue).compareToIgnoreCase((String) value);
		}
		if (recordValue instanceof Number) {
			return Double.compare(((Number) recordValue).doubleValue(), ((Number) value).doubleValue());
		}
		return ((Comparable) recordValue).compareTo(value);
	}

	/** Reads a value for a field; it must fit the field's type. */
	private Object value(FieldDef field) throws ApiQueryFault {
		int token = index++;
		String text = tokenAt(token);
		if ("NULL".equalsIgnoreCase(text)) {
			return null;
		}
		try {
			if (field.isText() && text.startsWith("'")) {
				return text.substring(1, text.length() - 1).replaceAll("\\\\(.)", "$1");
			}
			switch (field.type) {
				case _int:
				case _double:
				case currency:
					return Double.valueOf(text);
				case _boolean:
					if ("TRUE".equalsIgnoreCase(text) || "FALSE".equalsIgnoreCase(text)) {
						return Boolean.valueOf(text);
					}
					break;
				case date:
					return LocalDate.parse(text);
				case datetime:
					return Instant.parse(text);
				default:
					break;
			}
		} catch (RuntimeException e) {
			// reported below
		}
		throw fault(new InvalidFieldFault(), token, "value of filter criterion for field '" + field.name
				+ "' must be of type " + field.type.toString().replace("_", "") + (field.isText() ? " and should be enclosed in quotes" : ""));
	}

	private Comparator<Map<String, Object>> sortKey(ObjectDef object) throws ApiQueryFault {
		FieldDef field = field(object, index++);
		boolean descending = accept("DESC");
		if (!descending) {
			accept("ASC");
		}
		boolean nullsLast = descending;
		if (accept("NULLS")) {
			nullsLast = accept("LAST");
			if (!nullsLast) {
				expect("FIRST");
			}
		}
		Comparator<Object> values = (a, b) -> compare(a, b);
		Comparator<Object> ordered = descending ? values.reversed() : values;
		Comparator<Object> withNulls = nullsLast ? Comparator.nullsLast(ordered) : Comparator.nullsFirst(ordered);
		return (a, b) -> withNulls.compare(a.get(field.name), b.get(field.name));
	}

	private FieldDef field(ObjectDef object, int token) throws ApiQueryFault {
		String name = tokenAt(token);
		if (!Character.isLetter(name.charAt(0))) {
			throw fault(new MalformedQueryFault(), token, "unexpected token: " + name);
		}
		if (name.contains(".") || token + 1 < tokens.size() && "(".equals(tokens.get(token + 1))) {
			throw fault(new MalformedQueryFault(), token, "relationship fields and functions are not supported by this stand-in");
		}
		FieldDef field = object.getField(name);
		if (field == null) {
			throw fault(new InvalidFieldFault(), token, "No such column '" + name + "' on entity '" + object.name
					+ "'. If you are attempting to use a custom field, be sure to append the '__c' after the custom field name.");
		}
		return field;
	}

	private long number() throws ApiQueryFault {
		int token = index++;
		try {
			return Long.parseLong(tokenAt(token));
		} catch (NumberFormatException e) {
			throw fault(new MalformedQueryFault(), token, "unexpected token: " + tokenAt(token));
		}
	}

	private String tokenAt(int token) throws ApiQueryFault {
		if (token >= tokens.size()) {
			throw fault(new MalformedQueryFault(), token, "unexpected token: <EOF>");
		}
		return tokens.get(token);
	}

	private String peek(int ahead) {
		return index + ahead < tokens.size() ? tokens.get(index + ahead) : null;
	}

	private boolean isWord(String word) {
		return word.equalsIgnoreCase(peek(0));
	}

	private boolean accept(String word) {
		if (isWord(word)) {
			index++;
			return true;
		}
		return false;
	}

	private void expect(String word) throws ApiQueryFault {
		if (!accept(word)) {
			throw fault(new MalformedQueryFault(), index, "unexpected token: " + tokenAt(index));
		}
	}

	/**
	 * Fills a query fault the way the partner API words it: the query line, a caret under the error, its row and
	 * column and the message.
	 */
	private <T extends ApiQueryFault> T fault(T fault, int token, String message) {
		int position = token < positions.size() ? positions.get(token) : query.length();
		int lineStart = query.lastIndexOf('\n', position - 1) + 1;
		int lineEnd = query.indexOf('\n', position);
		int row = (int) query.substring(0, lineStart).chars().filter(c -> c == '\n').count() + 1;
		int column = position - lineStart + 1;
		fault.setExceptionCode(fault instanceof InvalidFieldFault ? ExceptionCode.INVALID_FIELD
				: fault instanceof InvalidSObjectFault ? ExceptionCode.INVALID_TYPE : ExceptionCode.MALFORMED_QUERY);
		fault.setRow(row);
		fault.setColumn(column);
		fault.setExceptionMessage("\n" + query.substring(lineStart, lineEnd < 0 ? query.length() : lineEnd) + "\n"
				+ " ".repeat(column - 1) + "^\nERROR at Row:" + row + ":Column:" + column + "\n" + message);
		return fault;
	}
}
