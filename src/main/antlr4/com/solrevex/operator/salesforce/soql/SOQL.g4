/*
 * SOQL, the query language of Salesforce.
 *
 * Entry rules: advancedQuery (any SOQL query), simpleQuery (a query the simple query dialog can show: plain fields,
 * one object, atomic filters joined by AND or by OR, plain sorting, a limit), valueEOF and simpleSetvaluelistEOF
 * (a filter value, a list of filter values).
 *
 * When SOQLQuery formats a query, ORDER, GROUP, FOR and UPDATE are followed by a space and a COMMA is glued to the
 * token before it.
 * Keywords are case-insensitive; those that SOQL does not reserve may also name objects and fields.
 */
grammar SOQL;

options {
	caseInsensitive = true;
}

// queries

advancedQuery
	: SELECT fieldList FROM objectList (WHERE conditionExprs)? (WITH withExprs)?
	  (GROUP BY groupbyExprs (HAVING conditionExprs)?)? (ORDER BY orderByExprs)? (LIMIT limit)? (OFFSET offset)?
	  (FOR (VIEW | REFERENCE | UPDATE) | UPDATE (TRACKING | VIEWSTAT))? EOF
	;

subquery
	: LPAREN SELECT fieldList FROM objectList (WHERE conditionExprs)? (ORDER BY orderByExprs)? (LIMIT limit)? RPAREN
	;

simpleQuery
	: SELECT simpleFieldList FROM simpleObject (WHERE simpleConditionExprs)? (ORDER BY simpleOrderByExprs)?
	  (LIMIT limit)? EOF
	;

valueEOF
	: value EOF
	;

simpleSetvaluelistEOF
	: simpleSetvaluelist EOF
	;

// selected fields

fieldList
	: field (COMMA field)*
	;

field
	: aliasField
	| subquery
	| typeofExpr
	;

aliasField
	: (simpleField | aggregationFunction | toLabelFunction | currency | functionCall) ID?
	;

aggregationFunction
	: COUNT LPAREN simpleField? RPAREN
	| (COUNT_DISTINCT | SUM | AVG | MIN | MAX) LPAREN (simpleField | functionCall) RPAREN
	;

toLabelFunction
	: TOLABEL simpleField RPAREN
	;

currency
	: CONVERTCURRENCY simpleField RPAREN
	;

functionCall
	: ID LPAREN (functionArgument (COMMA functionArgument)*)? RPAREN
	;

functionArgument
	: functionCall
	| simpleField
	| value
	;

typeofExpr
	: TYPEOF simpleField (WHEN simpleField THEN typeofFields)+ (ELSE typeofFields)? END
	;

typeofFields
	: simpleField (COMMA simpleField)*
	;

simpleFieldList
	: simpleField (COMMA simpleField)*
	;

// a name: a possibly dotted identifier or a keyword that SOQL does not reserve
simpleField
	: ID | ORDER | BY | GROUP | OFFSET | VIEW | FOR | REFERENCE | TRACKING | VIEWSTAT | UPDATE | TYPEOF | WHEN | THEN
	| ELSE | END | DATA | CATEGORY | AT | ABOVE | BELOW | ABOVE_OR_BELOW | COUNT | COUNT_DISTINCT | SUM | AVG | MIN | MAX
	;

// objects

objectList
	: object (COMMA object)*
	;

object
	: simpleField ID?
	;

simpleObject
	: ID | ORDER | BY | GROUP | OFFSET | VIEW | FOR | REFERENCE | TRACKING | VIEWSTAT | UPDATE | TYPEOF | WHEN | THEN
	| ELSE | END | DATA | CATEGORY | AT | ABOVE | BELOW | ABOVE_OR_BELOW | COUNT | COUNT_DISTINCT | SUM | AVG | MIN | MAX
	;

// conditions; SOQL does not mix AND and OR without parentheses

conditionExprs
	: conditionExpr (AND conditionExpr)*
	| conditionExpr (OR conditionExpr)+
	;

conditionExpr
	: LPAREN conditionExprs RPAREN
	| NOT conditionExpr
	| fieldexpr
	| setexpr
	| functionexpr
	;

fieldexpr
	: simpleField comparisonOperator value
	;

functionexpr
	: (aggregationFunction | toLabelFunction | currency | functionCall) comparisonOperator value
	;

setexpr
	: simpleField setOperator LPAREN (simpleSetvaluelist | semiJoin) RPAREN
	;

semiJoin
	: SELECT simpleField FROM simpleObject (WHERE conditionExprs)?
	;

simpleConditionExprs
	: simpleConjunctionExpr
	| simpleDisjunctionExpr
	;

simpleConjunctionExpr
	: simpleCondition (AND simpleCondition)*
	;

simpleDisjunctionExpr
	: simpleCondition (OR simpleCondition)+
	;

simpleCondition
	: LPAREN simpleAtomicExpr RPAREN
	| simpleAtomicExpr
	;

simpleAtomicExpr
	: fieldexpr
	| simpleSetexpr
	;

simpleSetexpr
	: simpleField setOperator LPAREN simpleSetvaluelist RPAREN
	;

comparisonOperator
	: EQ | NEQ | LT | LE | GT | GE | LIKE
	;

setOperator
	: IN | NOT IN | INCLUDES | EXCLUDES
	;

simpleSetvaluelist
	: value (COMMA value)*
	;

value
	: STRING | INTEGER | NUMBER | DATE | DATETIME | DATE_LITERAL | DATE_N_LITERAL | TRUE | FALSE | NULL
	;

// WITH, GROUP BY, ORDER BY, LIMIT, OFFSET

withExprs
	: DATA CATEGORY dataCategorySelection (AND dataCategorySelection)*
	| simpleField
	;

dataCategorySelection
	: simpleField (AT | ABOVE | BELOW | ABOVE_OR_BELOW) (simpleField | LPAREN simpleField (COMMA simpleField)* RPAREN)
	;

groupbyExprs
	: groupbyExpr (COMMA groupbyExpr)*
	;

groupbyExpr
	: functionCall
	| simpleField
	;

orderByExprs
	: orderByExpr (COMMA orderByExpr)*
	;

orderByExpr
	: (simpleField | aggregationFunction | functionCall) sortorder? (NULLS (FIRST | LAST))?
	;

simpleOrderByExprs
	: simpleOrderByExpr (COMMA simpleOrderByExpr)*
	;

simpleOrderByExpr
	: simpleField sortorder?
	;

sortorder
	: ASC | DESC
	;

limit
	: INTEGER
	;

offset
	: INTEGER
	;

// tokens

SELECT : 'select';
FROM : 'from';
ORDER : 'order';
BY : 'by';
GROUP : 'group';
WHERE : 'where';
WITH : 'with';
HAVING : 'having';
LIMIT : 'limit';
OFFSET : 'offset';
ASC : 'asc';
DESC : 'desc';
NULLS : 'nulls';
FIRST : 'first';
LAST : 'last';
VIEW : 'view';
FOR : 'for';
REFERENCE : 'reference';
TRACKING : 'tracking';
VIEWSTAT : 'viewstat';
UPDATE : 'update';
AND : 'and';
OR : 'or';
NOT : 'not';
IN : 'in';
INCLUDES : 'includes';
EXCLUDES : 'excludes';
LIKE : 'like';
EQ : '=';
NEQ : '!=';
LPAREN : '(';
RPAREN : ')';
COMMA : ',';
LE : '<=';
GE : '>=';
LT : '<';
GT : '>';
TYPEOF : 'typeof';
WHEN : 'when';
THEN : 'then';
ELSE : 'else';
END : 'end';
DATA : 'data';
CATEGORY : 'category';
AT : 'at';
ABOVE : 'above';
BELOW : 'below';
ABOVE_OR_BELOW : 'above_or_below';
COUNT : 'count';
COUNT_DISTINCT : 'count_distinct';
SUM : 'sum';
AVG : 'avg';
MIN : 'min';
MAX : 'max';
TOLABEL : 'tolabel' [ \t\r\n]* '(';
CONVERTCURRENCY : 'convertcurrency' [ \t\r\n]* '(';
TRUE : 'true';
FALSE : 'false';
NULL : 'null';
DATE_LITERAL
	: 'yesterday' | 'today' | 'tomorrow' | ('last' | 'next') '_90_days'
	| ('last' | 'this' | 'next') '_' ('fiscal_')? ('week' | 'month' | 'quarter' | 'year')
	;
DATE_N_LITERAL
	: (('last' | 'next') '_n_' ('fiscal_')? UNITS | 'n_' ('fiscal_')? UNITS '_ago') ':' [0-9]+
	;
DATETIME : DATE_PART 't' [0-9] [0-9] ':' [0-9] [0-9] ':' [0-9] [0-9] ('.' [0-9]+)? ('z' | [+-] [0-9] [0-9] ':' [0-9] [0-9]);
DATE : DATE_PART;
INTEGER : [0-9]+;
NUMBER : [+-] [0-9]+ ('.' [0-9]+)? | [+-]? [0-9]* '.' [0-9]+;
STRING : '\'' ('\\' . | ~['\\\r\n])* '\'';
ID : NAME ('.' NAME)*;
WS : [ \t\r\n]+ -> skip;

fragment NAME : [a-z] [a-z0-9_]*;
fragment DATE_PART : [0-9] [0-9] [0-9] [0-9] '-' [0-9] [0-9] '-' [0-9] [0-9];
fragment UNITS : 'days' | 'weeks' | 'months' | 'quarters' | 'years';
