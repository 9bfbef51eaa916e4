package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

import com.solrevex.operator.salesforce.soql.SOQLBaseListener;
import com.solrevex.operator.salesforce.soql.SOQLLexer;
import com.solrevex.operator.salesforce.soql.SOQLListener;
import com.solrevex.operator.salesforce.soql.SOQLParser;
import com.solrevex.operator.salesforce.soql.SOQLParser.AdvancedQueryContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.AggregationFunctionContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.AliasFieldContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.CurrencyContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.FieldContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.FieldListContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.FieldexprContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.LimitContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.ObjectContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.ObjectListContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.SimpleAtomicExprContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.SimpleDisjunctionExprContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.SimpleFieldContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.SimpleFieldListContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.SimpleObjectContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.SimpleOrderByExprContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.SimpleOrderByExprsContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.SimpleQueryContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.SimpleSetexprContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.SortorderContext;
import com.solrevex.operator.salesforce.soql.SOQLParser.ToLabelFunctionContext;
import com.solrevex.tools.LogService;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

public class SOQLQuery {

	private SOQLListener visitor = new SOQLBaseListener() {
		@Override
		public void enterSimpleObject(SimpleObjectContext ctx) {
			parseObject(ctx);
		}

		@Override
		public void enterSimpleFieldList(SimpleFieldListContext ctx) {
			parseFields(ctx);
		}

		@Override
		public void enterSimpleDisjunctionExpr(SimpleDisjunctionExprContext ctx) {
			isOrCondition = true;
		}

		@Override
		public void enterSimpleAtomicExpr(SimpleAtomicExprContext ctx) {
			parseAtomicExpression(ctx);
		}

		@Override
		public void enterSimpleOrderByExprs(SimpleOrderByExprsContext ctx) {
			parseOrders(ctx);
		}

		@Override
		public void enterLimit(LimitContext ctx) {
			parseLimit(ctx);
		}
	};
	private String object;

	private List<String> fields = new LinkedList<>();

	private List<OrderBy> orderBy = new LinkedList<>();

	private List<AtomicExpression> atomicExpr = new LinkedList<>();

	private boolean isOrCondition = false;

	private int limit = -1;

	/**
	 * actual constructor
	 *
	 * @param soqlString
	 *            string representation of soql query
	 * @throws InvalidSOQLQuery
	 *             thrown if the {@code soqlString} could not be parsed
	 */
	public SOQLQuery(final String soqlString) throws InvalidSOQLQuery {
		CustomErrorListener errorListener = new CustomErrorListener();
		SOQLParser parser = createSOQLParser(soqlString, errorListener);
		SimpleQueryContext root = parser.simpleQuery();
		if (errorListener.containsError()) {
			throw errorListener.getException();
		}
		ParseTreeWalker.DEFAULT.walk(visitor, root);
	}

	/**
	 * Checks if a given SOQL query is valid without throwing an exception.
	 *
	 * @param soqlString
	 *            string representation of soql query
	 * @return <code>true</code> if the query is syntactically valid, otherwise <code>false</code>
	 */
	public static boolean isValidQuery(final String soqlString) {
		boolean valid = false;
		try {
			valid = isValidQuery(soqlString, false);
		} catch (InvalidSOQLQuery e) {
		}
		return valid;
	}

	/**
	 * Checks if a given SOQL query is valid.
	 *
	 * @param soqlString
	 *            string representation of soql query
	 * @param throwException
	 *            if <code>true</code> an exception will be thrown in an error case
	 * @return <code>true</code> if the query is syntactically valid, otherwise <code>false</code>
	 * @throws InvalidSOQLQuery if the {@code soqlString} could not be parsed and the flag {@code throwException} is set to true
	 */
	public static boolean isValidQuery(final String soqlString, boolean throwException)
			throws InvalidSOQLQuery {
		CustomErrorListener errorListener = new CustomErrorListener();
		SOQLParser parser = createSOQLParser(soqlString, errorListener);
		parser.advancedQuery();
		if (errorListener.containsError()) {
			if (throwException) {
				throw errorListener.getException();
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates an SQOLParser for a given input string, replacing the default error listeners of parser and lexer with
	 * the given ones.
	 *
	 * @param inputString the SOQL query
	 * @param errorlisteners possible listeners
	 * @return the parser
	 */
	public static SOQLParser createSOQLParser(
			final String inputString,
			final ANTLRErrorListener... errorlisteners) {
		ANTLRInputStream input = new ANTLRInputStream(inputString);
		SOQLLexer lexer = new SOQLLexer(input);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		SOQLParser parser = new SOQLParser(tokens);
		parser.removeErrorListeners();
		lexer.removeErrorListeners();
		for (ANTLRErrorListener listener : errorlisteners) {
			parser.addErrorListener(listener);
			lexer.addErrorListener(listener);
		}
		return parser;
	}

	/**
	 * Formats a SOQL query by inserting newlines and spaces.
	 *
	 * @param soqlString
	 *            string representation of soql query
	 * @return <code>String</code> with formatted SOQL query
	 * @throws InvalidSOQLQuery
	 *             thrown if the {@code soqlString} could not be parsed
	 */
	public static String formatQuery(final String soqlString) throws InvalidSOQLQuery {
		CustomErrorListener errorListener = new CustomErrorListener();
		SOQLParser parser = createSOQLParser(soqlString, errorListener);
		SOQLParser.AdvancedQueryContext queryContext = parser.advancedQuery();
		if (errorListener.containsError()) {
			throw errorListener.getException();
		}
		StringBuilder formatedQuery = new StringBuilder();
		for (int i = 0; i < queryContext.getChildCount(); i++) {
			ParseTree child = queryContext.getChild(i);
			if (child instanceof TerminalNode && ((TerminalNode) child).getSymbol().getType() != Token.EOF) {
				formatedQuery.append(child.getText());
				int symbol = ((TerminalNode) child).getSymbol().getType();
				if (symbol == SOQLParser.ORDER || symbol == SOQLParser.GROUP || symbol == SOQLParser.FOR || symbol == SOQLParser.UPDATE) {
					formatedQuery.append(" ");
				}
			} else {
				formatedQuery.append(parseTreeToString(child));
				if (i < queryContext.getChildCount() - 2) {
					if (child instanceof SOQLParser.ObjectListContext
							|| child instanceof SOQLParser.WithExprsContext
							|| child instanceof SOQLParser.GroupbyExprsContext
							|| child instanceof SOQLParser.ConditionExprsContext
							|| child instanceof SOQLParser.OrderByExprsContext
							|| child instanceof SOQLParser.LimitContext) {
						formatedQuery.append("\n");
					} else {
						formatedQuery.append(" ");
					}
				}
			}
		}
		return formatedQuery.toString();
	}

	/**
	 * Parses a SOQL query and extracts all field names (or aliases) and adds them to a <code>List</code>. The
	 * fields are returned in the order in which they are defined in the query. Only fields from the first field list
	 * of the query are considered.
	 *
	 * @param soqlString
	 *            string representation of soql query
	 * @return a <code>List</code> containing field names (or aliases)
	 * @throws InvalidSOQLQuery
	 *             thrown if the {@code soqlString} could not be parsed
	 */
	public static List<String> getFieldNames(final String soqlString) throws InvalidSOQLQuery {
		CustomErrorListener errorListener = new CustomErrorListener();
		SOQLParser parser = createSOQLParser(soqlString, errorListener);
		AdvancedQueryContext root = parser.advancedQuery();
		if (errorListener.containsError()) {
			throw errorListener.getException();
		}

		LinkedList<String> fieldNames = new LinkedList<>();

		SOQLListener fieldVisitor = new SOQLBaseListener() {
			boolean firstFieldList = true;

			@Override
			public void enterFieldList(FieldListContext ctx) {
				if (firstFieldList) {
					for (ParseTree tree : ctx.children) {
						if (tree instanceof FieldContext) {
							FieldContext field = (FieldContext) tree;
							for (ParseTree subTree : field.children) {
								if (subTree instanceof AliasFieldContext) {
									AliasFieldContext aliasField = (AliasFieldContext) subTree;
									fieldNames.add(aliasField.getChild(aliasField.getChildCount() - 1).getText());
								}
							}
						}
					}
					firstFieldList = false;
				}
			}
		};
		ParseTreeWalker.DEFAULT.walk(fieldVisitor, root);
		return fieldNames;
	}

	/**
	 * Parses a given SOQL query and extracts all field names (or aliases) and adds them to a <code>List</code>. The
	 * fields are returned in the order in which they are defined in the query.
	 *
	 * <p>
	 * This is a convenience method for {@link #getFieldAliases(String, String)} with {@code object == ""}.
	 * </p>
	 *
	 * @param soqlString
	 *            string representation of soql query
	 * @return a <code>List</code> containing field names (or aliases)
	 * @throws InvalidSOQLQuery
	 *             thrown if the {@code soqlString} could not be parsed
	 */
	public static List<String> getFieldAliases(final String soqlString) throws InvalidSOQLQuery {
		return getFieldAliases(soqlString, "");
	}

	/**
	 * Parses a given SOQL query and extracts all field names (or aliases) and adds them to a <code>List</code>. The
	 * fields are returned in the order in which they are defined in the query. Fields with an alias are named by the
	 * alias, COUNT aggregations become "aggregation" and other expressions are numbered "expr0", "expr1", ...
	 *
	 * @param soqlString
	 *            string representation of soql query
	 * @param object
	 *            if the <code>object</code> is not <code>""</code>, only fields under the select statement for the given
	 *            <code>object</code> are considered
	 * @return a <code>List</code> containing field names (or aliases)
	 * @throws InvalidSOQLQuery
	 *             thrown if the {@code soqlString} could not be parsed
	 */
	public static List<String> getFieldAliases(final String soqlString, final String object)
			throws InvalidSOQLQuery {
		CustomErrorListener errorListener = new CustomErrorListener();
		SOQLParser parser = createSOQLParser(soqlString, errorListener);
		AdvancedQueryContext root = parser.advancedQuery();
		if (errorListener.containsError()) {
			throw errorListener.getException();
		}
		final boolean hasObject = !object.trim().isEmpty();
		LinkedList<String> fieldAliases = new LinkedList<>();
		SOQLListener fieldVisitor = new SOQLBaseListener() {
			int exprCount = 0;

			@Override
			public void enterFieldList(FieldListContext ctx) {
				boolean isSubQuery = ctx.getParent() != null
						&& !ctx.getParent().isEmpty()
						&& (!hasObject || object.equals(
								ctx.getParent().getChild(ObjectListContext.class, 0).getChild(0).getChild(0).getText()));
				if (hasObject == isSubQuery) {
					for (ParseTree tree : ctx.children) {
						if (tree instanceof FieldContext) {
							FieldContext field = (FieldContext) tree;
							for (ParseTree subtree : field.children) {
								if (subtree instanceof AliasFieldContext) {
									AliasFieldContext aliasCtx = (AliasFieldContext) subtree;
									if (aliasCtx.getChildCount() == 2) {
										fieldAliases.add(subtree.getChild(1).getText());
									} else if (aliasCtx.getChild(0) instanceof SimpleFieldContext) {
										fieldAliases.add(subtree.getChild(0).getText());
									} else if (aliasCtx.getChild(0) instanceof CurrencyContext
											|| aliasCtx.getChild(0) instanceof ToLabelFunctionContext) {
										fieldAliases.add(aliasCtx.getChild(0).getChild(1).getText());
									} else if (isAggregation(aliasCtx)) {
										fieldAliases.add("aggregation");
									} else {
										fieldAliases.add("expr" + exprCount++);
									}
								}
							}
						}

					}
				}
			}
		};
		ParseTreeWalker.DEFAULT.walk(fieldVisitor, root);
		return fieldAliases;
	}

	/**
	 * Parses a given SOQL query and extracts all object names into a <code>List</code>. The object of the outermost
	 * query comes first, the others follow in the order in which they are defined in the query.
	 *
	 * @param soqlString
	 *            string representation of soql query
	 * @return a <code>List</code> containing object names
	 * @throws InvalidSOQLQuery
	 *             thrown if the {@code soqlString} could not be parsed
	 */
	public static List<String> getObjectNames(final String soqlString) throws InvalidSOQLQuery {
		CustomErrorListener errorListener = new CustomErrorListener();
		SOQLParser parser = createSOQLParser(soqlString, errorListener);
		AdvancedQueryContext root = parser.advancedQuery();
		if (errorListener.containsError()) {
			throw errorListener.getException();
		}
		LinkedList<String> objectNames = new LinkedList<>();
		SOQLListener objectVisitor = new SOQLBaseListener() {
			@Override
			public void enterObjectList(ObjectListContext ctx) {
				for (ParseTree tree : ctx.children) {
					if (tree instanceof ObjectContext) {
						if (ctx.getParent().isEmpty()) {
							objectNames.addFirst(tree.getChild(0).getText());
						} else {
							objectNames.add(tree.getChild(0).getText());
						}
					}
				}
			}
		};
		ParseTreeWalker.DEFAULT.walk(objectVisitor, root);
		return objectNames;
	}

	/**
	 * Returns the text representation of a <code>ParseTree</code>, separating tokens by a space except for commas,
	 * which are attached directly.
	 *
	 * @param tree
	 *            the tree to create a <code>String</code> from
	 * @return a <code>String</code> representation of the tree
	 */
	private static String parseTreeToString(ParseTree tree) {
		StringBuilder subQuery = new StringBuilder();
		for (int i = 0; i < tree.getChildCount(); i++) {
			ParseTree subTree = tree.getChild(i);
			if (subTree instanceof ParserRuleContext) {
				ParserRuleContext ctx = (ParserRuleContext) subTree;
				for (ParseTree t : ctx.children) {
					if (t.getChildCount() == 0) {
						if (t instanceof TerminalNode && ((TerminalNode) t).getSymbol().getType() == SOQLParser.COMMA) {
							subQuery.append(t.getText());
						} else {
							subQuery.append(" ").append(t.getText());
						}
					}
					subQuery.append(parseTreeToString(t));
				}
			} else {
				if (subTree instanceof TerminalNode && ((TerminalNode) subTree).getSymbol().getType() == SOQLParser.COMMA) {
					subQuery.append(subTree.getText());
				} else {
					subQuery.append(" ").append(subTree.getText());
				}
			}
		}
		return subQuery.toString();
	}

	/**
	 * Parses a parse tree associated with a Order by statement of a simple SOQL query.
	 *
	 * @param order the parse tree
	 */
	private void parseOrders(final SimpleOrderByExprsContext order) {
		for (ParseTree child : order.children) {
			if (child instanceof SimpleOrderByExprContext) {
				addOrderBy(parseOrder((SimpleOrderByExprContext) child));
			}
		}
	}

	/**
	 * Parses a single Order by statement.
	 *
	 * @param order
	 *            a <code>SOQLParser.SimpleOrderByExprContext</code>
	 * @return a <code>OrderBy</code> instance matching the Order By statement
	 */
	private OrderBy parseOrder(final SimpleOrderByExprContext order) {
		String field = null;
		SortingOrder sortingOrder = SortingOrder.ASCENDING;
		for (ParseTree child : order.children) {
			if (child instanceof SimpleFieldContext) {
				field = child.getText();
			}
			if (child instanceof SortorderContext) {
				if ("asc".equalsIgnoreCase(child.getText())) {
					sortingOrder = SortingOrder.ASCENDING;
				} else {
					sortingOrder = SortingOrder.DESCENDING;
				}
			}
		}
		return new OrderBy(field, sortingOrder);
	}

	/**
	 * Parses a parse tree associated with a FROM statement of a simple SOQL query.
	 *
	 * @param object
	 *            a <code>SOQLParser.SimpleObjectContext</code>
	 */
	private void parseObject(final SimpleObjectContext object) {
		for (ParseTree child : object.children) {
			if (child instanceof TerminalNode) {
				setObject(child.getText());
				return;
			}
		}
	}

	/**
	 * Parses a parse tree representing the field list in a simple SOQL query.
	 *
	 * @param fields
	 *            a <code>SOQLParser.SimpleFieldListContext</code> representing the fields
	 */
	private void parseFields(final SimpleFieldListContext fields) {
		for (ParseTree child : fields.children) {
			if (child instanceof SimpleFieldContext) {
				ParseTree fieldChild = child.getChild(0);
				if (fieldChild instanceof TerminalNode) {
					addField(fieldChild.getText());
				} else {
					throw new RuntimeException("Cannot handle subqueries");
				}
			}
		}
	}

	/**
	 * Reads the limit setting of a <code>LimitContext</code> into <code>this</code>.
	 *
	 * @param limit
	 *            the <code>SOQLParser.LimitContext</code> containing the limit setting
	 */
	private void parseLimit(final LimitContext limit) {
		for (ParseTree child : limit.children) {
			if (child instanceof TerminalNode) {
				setLimit(Integer.parseInt(child.getText()));
				return;
			}
		}
	}

	/**
	 * Parses a parse tree associated with the Where clause of a simple SOQL query.
	 *
	 * @param atomicExpr
	 *            the <code>SOQLParser.SimpleAtomicExprContext</code>
	 */
	private void parseAtomicExpression(final SimpleAtomicExprContext atomicExpr) {
		AtomicExpression expr = null;
		for (ParseTree child : atomicExpr.children) {
			if (child instanceof FieldexprContext) {
				if (child.getChildCount() != 3) {
					throw new RuntimeException("FieldexprContext: ChildCount != 3");
				}
				String name = child.getChild(0).getText();
				ComparisonOperator operator = ComparisonOperator.fromString(child.getChild(1).getText());
				String value = child.getChild(2).getText();
				expr = new AtomicExpression(name, operator, value);
			}
			if (child instanceof SimpleSetexprContext) {
				if (child.getChildCount() == 5) {
					String name = child.getChild(0).getText();
					ParseTree nestedOperator = child.getChild(1);
					StringBuilder operatorExpression = new StringBuilder();
					if (nestedOperator.getChildCount() > 1) {
						operatorExpression.append(nestedOperator.getChild(0).getText());
						for (int i = 1; i < nestedOperator.getChildCount(); i++) {
							operatorExpression.append(" ").append(nestedOperator.getChild(i).getText());
						}
					} else {
						operatorExpression.append(nestedOperator.getText());
					}
					ComparisonOperator operator = ComparisonOperator.fromString(operatorExpression.toString());
					String value = child.getChild(3).getText();
					expr = new AtomicExpression(name, operator, value);
				} else {
					throw new RuntimeException("SimpleSetexprContext: ChildCount != 5");
				}
			}
		}
		addAtomicExpression(expr);
	}

	public String getObject() {
		return object;
	}

	public void setObject(final String object) {
		this.object = object;
	}

	public List<String> getFields() {
		return new LinkedList<>(fields);
	}

	public void setFields(final List<String> fields) {
		this.fields = fields;
	}

	private void addField(final String field) {
		fields.add(field);
	}

	/**
	 * Adds a <code>OrderBy</code> to the <code>List</code> containing {@link OrderBy} instances.
	 *
	 * @param orderBy
	 *            the <code>OrderBy</code> to add
	 */
	private void addOrderBy(final OrderBy orderBy) {
		this.orderBy.add(orderBy);
	}

	public void setOrderBy(final List<OrderBy> orderBy) {
		this.orderBy = orderBy;
	}

	public List<OrderBy> getOrderBy() {
		return new LinkedList<>(orderBy);
	}

	/**
	 * Adds a <code>AtomicExpression</code> to the <code>List</code> containing {@link AtomicExpression} instances.
	 *
	 * @param atomicExpr
	 *            the <code>AtomicExpression</code> to add
	 */
	private void addAtomicExpression(final AtomicExpression atomicExpr) {
		this.atomicExpr.add(atomicExpr);
	}

	public void setAtomicExpression(final List<AtomicExpression> atomicExpr) {
		this.atomicExpr = atomicExpr;
	}

	public List<AtomicExpression> getAtomicExpressions() {
		return new LinkedList<>(atomicExpr);
	}

	public boolean isAndCondition() {
		return !isOrCondition;
	}

	public void setAndCondition(final boolean isAndCondition) {
		this.isOrCondition = !isAndCondition;
	}

	public boolean isOrCondition() {
		return isOrCondition;
	}

	public void setOrCondition(boolean isOrCondition) {
		this.isOrCondition = isOrCondition;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(final int limit) {
		this.limit = limit;
	}

	/**
	 * Appends all elements of a <code>List</code> to a <code>StringBuilder</code> adding a seperator between each
	 * element. Added objects need to have an implemented <code>toString()</code> method.
	 *
	 * @param b
	 *            the <code>StringBuilder</code>
	 * @param separator
	 *            a <code>String</code> that is added before each element except the first
	 * @param l
	 *            a <code>List</code> of objects that will be added to the <code>StringBuilder</code>
	 * @return the appended <code>StringBuilder</code>
	 */
	private static StringBuilder append(final StringBuilder b, final String separator, final List<?> l) {
		boolean first = true;
		for (Object elem : l) {
			if (!first) {
				b.append(separator);
			} else {
				first = false;
			}
			b.append(elem.toString());
		}
		return b;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("SELECT ");
		append(b, ", ", getFields()).append(" FROM ").append(getObject());
		if (!getAtomicExpressions().isEmpty()) {
			b.append("\nWHERE (");
			if (isOrCondition()) {
				append(b, ") OR (", getAtomicExpressions());
			}
			if (isAndCondition()) {
				append(b, ") AND (", getAtomicExpressions());
			}
			if (!isAndCondition() && !isOrCondition()) {
				append(b, "", getAtomicExpressions());
			}
			b.append(")");
		}
		if (!getOrderBy().isEmpty()) {
			b.append("\nORDER BY ");
			append(b, ", ", getOrderBy());
		}
		if (getLimit() >= 0) {
			b.append("\nLIMIT ").append(getLimit());
		}
		return b.toString();
	}

	/**
	 * Checks if COUNT is used as aggregation in the field list
	 * @param aliasCtx the current element in the parse tree
	 * @return true, if COUNT exists
	 */
	private static boolean isAggregation(AliasFieldContext aliasCtx) {
		try {
			boolean result = aliasCtx.getChild(0) instanceof AggregationFunctionContext;
			result = result && aliasCtx.getChild(0).getChild(0) instanceof TerminalNodeImpl;
			result = result && ((AggregationFunctionContext) aliasCtx.getChild(0)).COUNT() != null;
			if (!result) {
				return false;
			}
			AggregationFunctionContext afc = (AggregationFunctionContext) aliasCtx.getChild(0);
			Token tni = ((TerminalNodeImpl) afc.getChild(0)).getSymbol();
			String[] tokens = new String[]{"COUNT","(",")"};
			int maxLength =  tokens.length;
			result = result && afc.COUNT().getSymbol().getText().equals(tni.getText());
			result = result && afc.getChildCount() <= maxLength;
			return result;
		} catch (Exception e) {
			LogService.getRoot().log(Level.FINEST, "Check for SOQL aggregation failed.", e);
			return false;
		}
	}

}
