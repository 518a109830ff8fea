/*
 * Parses a SWQL SELECT over one entity into a SelectStatement. tokenize first fills the token
 * list, which ends in an end token, and the parser then moves through it with pos. The select list
 * is skipped up to FROM while the entity and the later clauses are parsed; pos is then rewound to
 * parse the select list, because resolve needs the statement and its entity. Expressions come from
 * QueryExpressionFactory and functions from the catalog, and errors are EntityQueryExceptions with
 * a line and a column.
 */
package com.telletix.data.swql.parsetree;

import com.telletix.data.entity.EntityQueryException;
import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.IInheritedProperty;
import com.telletix.data.entity.schemamodel.INavigationProperty;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IDataProviderCatalog;
import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.LogicalConnector;
import com.telletix.data.query.expressions.QueryExpressionFactory;
import com.telletix.data.query.expressions.UnaryOperator;
import com.telletix.data.swql.ReturnFormat;
import com.telletix.data.util.IterableUtils;
import com.telletix.data.util.TypeInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Recursive descent parser of SELECT [TOP n] expr [[AS] alias], ... FROM Entity [[AS] alias] [WHERE cond]
 * [ORDER BY expr [ASC|DESC], ...] [RETURN JSON|XML AUTO|RAW] [WITH QUERYPLAN]. The select list is parsed
 * after the FROM clause so that its paths resolve against the queried entity.
 */
class SwqlParser {

	/**
	 * Reserved words, matched without regard to case: alias refuses them as implicit aliases, and
	 * factor refuses them as names.
	 */
	private static final Set<String> Keywords = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Maps operator text to comparison kinds; <> and != both mean NotEqual.
	 */
	private static final Map<String, ComparisonKind> Comparisons = new HashMap<String, ComparisonKind>();

	static {
		Keywords.addAll(Arrays.asList("SELECT", "TOP", "AS", "FROM", "WHERE", "ORDER", "BY", "ASC", "DESC", "RETURN",
			"WITH", "AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "TRUE", "FALSE"));
		Comparisons.put("=", ComparisonKind.Equal);
		Comparisons.put("<>", ComparisonKind.NotEqual);
		Comparisons.put("!=", ComparisonKind.NotEqual);
		Comparisons.put(">", ComparisonKind.Greater);
		Comparisons.put(">=", ComparisonKind.GreaterOrEqual);
		Comparisons.put("<", ComparisonKind.Lower);
		Comparisons.put("<=", ComparisonKind.LowerOrEqual);
	}

	private static class Token {
		final char kind; // i name, n number, s string, p parameter, o operator, e end
		final String text;
		final Object value;
		final int position;

		Token(char kind, String text, Object value, int position) {
			this.kind = kind;
			this.text = text;
			this.value = value;
			this.position = position;
		}
	}

	private final String query;
	private final ISchema schema;
	private final IDataProviderCatalog catalog;
	private final QueryExpressionFactory factory = new QueryExpressionFactory();
	private final List<Token> tokens = new ArrayList<Token>();
	private int pos;
	private SelectStatement statement;

	SwqlParser(String query, ISchema schema, IDataProviderCatalog catalog) {
		this.query = query;
		this.schema = schema;
		this.catalog = catalog;
	}

	SelectStatement parse() {
		tokenize();
		expectKeyword("SELECT");
		// TOP takes a number token; a decimal such as 2.5 is truncated by intValue to 2, and a
		// query without TOP gives -1.
		int top = acceptKeyword("TOP") ? ((Number) expect('n', "a number").value).intValue() : -1;
		int selectList = pos;
		// Skips over the select list without parsing it, stopping at FROM or at the end token; if
		// there is no FROM, expectKeyword then throws.
		while (!isKeyword(peek(), "FROM") && peek().kind != 'e')
			pos++;
		expectKeyword("FROM");
		Token entityName = peek();
		StringBuilder name = new StringBuilder(expect('i', "an entity name").text);
		while (accept("."))
			name.append('.').append(expect('i', "a name").text);
		IEntityType entity = schema.getEntity(name.toString());
		if (entity == null)
			throw error(entityName.position, "Entity '%s' does not exist", name);
		// The statement must exist before any expression is parsed, because resolve reads its
		// alias and its entity.
		statement = new SelectStatement(entity, alias(), top);

		if (acceptKeyword("WHERE"))
			statement.setWhere(condition());
		if (acceptKeyword("ORDER")) {
			expectKeyword("BY");
			do {
				IExpression expression = expression();
				boolean descending = acceptKeyword("DESC");
				if (!descending)
					acceptKeyword("ASC");
				statement.getOrderBy().put(expression, descending);
			} while (accept(","));
		}
		// RETURN and WITH may come in either order; a repeated RETURN replaces the earlier format.
		while (peek().kind != 'e') {
			if (acceptKeyword("RETURN")) {
				expectKeyword("JSON", "XML");
				// The JSON or XML keyword is consumed, but only AUTO or RAW decides the format.
				statement.setFormat(expectKeyword("AUTO", "RAW").equals("RAW") ? ReturnFormat.Raw : ReturnFormat.Auto);
			} else if (acceptKeyword("WITH")) {
				expectKeyword("QUERYPLAN");
				statement.setWithQueryPlan();
			} else
				throw error(peek().position, "Syntax error: unexpected '%s'", peek().text);
		}

		// Remembers where the clauses ended, so that parse leaves pos at the end token after the
		// select list is parsed.
		int end = pos;
		pos = selectList;
		do {
			IExpression expression = expression();
			String alias = alias();
			ColumnExpression column = expression instanceof ColumnExpression ? (ColumnExpression) expression
				: new ColumnExpression(expression, "Expr" + (statement.getColumns().size() + 1));
			if (alias != null)
				column.setAlias(alias);
			statement.getColumns().add(column);
		} while (accept(","));
		// The select list must end exactly at FROM; leftover tokens, such as a stray operator,
		// fail here.
		expectKeyword("FROM");
		pos = end;
		return statement;
	}

	// [AS] alias
	private String alias() {
		// An alias is AS followed by a name, or a bare name that is not a keyword, so FROM Node
		// WHERE x does not take WHERE as the alias.
		if (acceptKeyword("AS") || peek().kind == 'i' && !Keywords.contains(peek().text))
			return expect('i', "an alias").text;
		return null;
	}

	private IExpression condition() {
		// Precedence ladder: condition handles OR, conjunction AND, negation NOT and predicates,
		// expression + and -, term * / %, and factor the operands.
		IExpression left = conjunction();
		while (acceptKeyword("OR"))
			left = factory.makeLogicalExpression(LogicalConnector.Or, left, conjunction());
		return left;
	}

	private IExpression conjunction() {
		IExpression left = negation();
		while (acceptKeyword("AND"))
			left = factory.makeLogicalExpression(LogicalConnector.And, left, negation());
		return left;
	}

	private IExpression negation() {
		if (acceptKeyword("NOT"))
			return factory.makeUnaryExpression(UnaryOperator.Not, negation());
		IExpression left = expression();
		Token token = peek();
		// Only one comparison is taken at each level, so a = b = c stops after a = b and the
		// trailing = fails later as unexpected.
		if (token.kind == 'o' && Comparisons.containsKey(token.text)) {
			pos++;
			return factory.makeComparisonExpression(Comparisons.get(token.text), left, expression());
		}
		if (acceptKeyword("IS")) {
			boolean not = acceptKeyword("NOT");
			expectKeyword("NULL");
			return factory.makeUnaryExpression(not ? UnaryOperator.IsNotNull : UnaryOperator.IsNull, left);
		}
		// When token is NOT it is not the end token, so pos + 1 always exists. NOT counts here
		// only before IN or LIKE; otherwise it is left unread.
		boolean not = isKeyword(token, "NOT")
			&& (isKeyword(tokens.get(pos + 1), "IN") || isKeyword(tokens.get(pos + 1), "LIKE"));
		if (not)
			pos++;
		if (acceptKeyword("IN")) {
			expect('o', "(");
			List<IExpression> values = new ArrayList<IExpression>();
			do
				values.add(expression());
			while (accept(","));
			expect('o', ")");
			// x NOT IN (1, 2) becomes a NotIn comparison whose right side is an expression list.
			return factory.makeComparisonExpression(not ? ComparisonKind.NotIn : ComparisonKind.In, left,
				factory.makeExpressionListExpression(values));
		}
		if (acceptKeyword("LIKE"))
			return factory.makeComparisonExpression(not ? ComparisonKind.NotLike : ComparisonKind.Like, left, expression());
		// With no predicate the operand itself is returned, so a boolean column or TRUE can stand
		// alone as a condition.
		return left;
	}

	private IExpression expression() {
		IExpression left = term();
		while (peek().kind == 'o' && (peek().text.equals("+") || peek().text.equals("-")))
			left = factory.makeArithmeticExpression(tokens.get(pos++).text, left, term());
		return left;
	}

	private IExpression term() {
		IExpression left = factor();
		while (peek().kind == 'o' && "*/%".contains(peek().text))
			left = factory.makeArithmeticExpression(tokens.get(pos++).text, left, factor());
		return left;
	}

	private IExpression factor() {
		// Unary minus recurses, so --x is Negate(Negate(x)), and -5 is Negate of 5 rather than a
		// negative constant.
		if (accept("-"))
			return factory.makeUnaryExpression(UnaryOperator.Negate, factor());
		// If this is the end token, kind e falls through to the default case and the error names
		// 'end of query'.
		Token token = tokens.get(pos++);
		switch (token.kind) {
		case 'n':
		case 's':
			// The literal's Java class (Integer, Long, Double or String) becomes its type.
			return factory.makeScalarExpression(token.value, new TypeInformation(token.value.getClass()));
		case 'p':
			return factory.makeParameterExpression(token.text);
		case 'o':
			if (token.text.equals("(")) {
				// A parenthesis opens a full condition, so parentheses group arithmetic as well as
				// boolean subconditions.
				IExpression expression = condition();
				expect('o', ")");
				return expression;
			}
			break;
		case 'i':
			if (isKeyword(token, "NULL"))
				return factory.makeScalarExpression(DBNull.Value, new TypeInformation(Object.class));
			if (isKeyword(token, "TRUE") || isKeyword(token, "FALSE"))
				return factory.makeScalarExpression(isKeyword(token, "TRUE"), new TypeInformation(Boolean.class));
			// Any other keyword cannot start an operand, so SELECT FROM X fails with unexpected
			// 'FROM'.
			if (Keywords.contains(token.text))
				break;
			if (accept("(")) {
				List<IExpression> arguments = new ArrayList<IExpression>();
				if (!accept(")")) {
					do
						arguments.add(expression());
					while (accept(","));
					expect('o', ")");
				}
				// A name followed by ( is a function call handed to the catalog with its parsed
				// arguments; an empty call such as f() gives an empty list.
				return catalog.makeFunction(token.text, arguments);
			}
			List<Token> path = new ArrayList<Token>();
			path.add(token);
			while (accept("."))
				path.add(expect('i', "a name"));
			return resolve(path);
		default:
		}
		throw error(token.position, "Syntax error: unexpected '%s'", token.text);
	}

	// alias.Nav.Property or Nav.Property: navigation properties, then a property or Uri
	private ColumnExpression resolve(List<Token> path) {
		// The first part is skipped as the source alias only when more parts follow and it matches
		// without regard to case; with alias n, n.Name starts at Name, but a lone n is looked up
		// as a property.
		int i = path.size() > 1 && path.get(0).text.equalsIgnoreCase(statement.getAlias()) ? 1 : 0;
		IEntityType entity = statement.getEntityType();
		List<INavigationProperty> navigation = new ArrayList<INavigationProperty>();
		for (; i < path.size() - 1; i++) {
			IProperty property = property(entity, path.get(i));
			if (!(property instanceof INavigationProperty))
				throw error(path.get(i).position, "Property '%s' of entity '%s' is not a navigation property",
					property.getName(), entity.getFullName());
			navigation.add((INavigationProperty) property);
			// Each middle part must be a navigation property, and the walk moves on to that
			// property's target entity.
			entity = ((INavigationProperty) property).getTargetEntityType();
		}
		Token last = path.get(path.size() - 1);
		IProperty property = null;
		// Uri means the computed entity Uri only when no real property is named Uri and the entity
		// has keys; in every other case the name must be a real property, and the lookup throws if
		// it is absent.
		if (entity.getProperty(last.text, true) != null || !last.text.equalsIgnoreCase("Uri")
			|| !IterableUtils.any(entity.getAllKeys())) {
			property = property(entity, last);
			if (property instanceof INavigationProperty)
				throw error(last.position, "Navigation property '%s' of entity '%s' has no value; select its properties",
					property.getName(), entity.getFullName());
		}
		StringBuilder text = new StringBuilder();
		for (Token token : path)
			text.append(text.length() > 0 ? "." : "").append(token.text);
		ColumnExpression column = new ColumnExpression(text.toString(), property, navigation, entity);
		statement.getReferences().add(column);
		return column;
	}

	private IProperty property(IEntityType entity, Token name) {
		IProperty property = entity.getProperty(name.text, true);
		if (property == null)
			throw error(name.position, "Property '%s' does not exist on entity '%s'", name.text, entity.getFullName());
		// An inherited property is replaced by its original declaration.
		return property instanceof IInheritedProperty ? ((IInheritedProperty) property).getOriginalProperty() : property;
	}

	private void tokenize() {
		int n = query.length();
		for (int i = 0; i < n;) {
			char c = query.charAt(i);
			int start = i++;
			if (Character.isWhitespace(c))
				continue;
			// @ starts a parameter, and the parameter's token text drops the @; letters, digits
			// and _ continue either kind of name.
			if (Character.isLetter(c) || c == '_' || c == '@') {
				while (i < n && (Character.isLetterOrDigit(query.charAt(i)) || query.charAt(i) == '_'))
					i++;
				String text = query.substring(c == '@' ? start + 1 : start, i);
				if (text.isEmpty())
					throw error(start, "Syntax error: a name must follow '@'");
				tokens.add(new Token(c == '@' ? 'p' : 'i', text, null, start));
			} else if (Character.isDigit(c)) {
				// Digits and dots are gathered greedily, so 1.2.3 becomes one token that then
				// fails to parse as a number.
				while (i < n && (Character.isDigit(query.charAt(i)) || query.charAt(i) == '.'))
					i++;
				String text = query.substring(start, i);
				try {
					Object value = text.contains(".") ? (Object) Double.valueOf(text) : (Object) Long.valueOf(text);
					// Whole numbers that fit in an int are narrowed to Integer, so 42 is an
					// Integer and 3000000000 stays a Long; a number beyond the long range raises
					// NumberFormatException.
					if (value instanceof Long && (Long) value == ((Long) value).intValue())
						value = ((Long) value).intValue();
					tokens.add(new Token('n', text, value, start));
				} catch (NumberFormatException e) {
					throw error(start, "Syntax error: invalid number '%s'", text);
				}
			} else if (c == '\'') {
				StringBuilder value = new StringBuilder();
				while (true) {
					if (i >= n)
						throw error(start, "Syntax error: unterminated string");
					char ch = query.charAt(i++);
					// A quote ends the string unless another quote follows it; in that case one
					// quote is kept and both are skipped, so 'it''s' yields it's.
					if (ch == '\'' && (i >= n || query.charAt(i) != '\''))
						break;
					value.append(ch);
					if (ch == '\'')
						i++;
				}
				tokens.add(new Token('s', query.substring(start, i), value.toString(), start));
			} else {
				String two = query.substring(start, Math.min(n, start + 2));
				// Two-character operators are tried first, so <= is not split into < and =.
				String text = Arrays.asList("<=", ">=", "<>", "!=").contains(two) ? two : String.valueOf(c);
				// Any single character outside the operator set, such as # or ;, is rejected at
				// its offset.
				if (text.length() == 1 && "=<>(),.*+-/%".indexOf(c) < 0)
					throw error(start, "Syntax error: unexpected '%s'", c);
				i = start + text.length();
				tokens.add(new Token('o', text, null, start));
			}
		}
		// The final end token, at offset n, gives peek a token to return at the end of input, and
		// the parser stops there.
		tokens.add(new Token('e', "end of query", null, n));
	}

	private Token peek() {
		return tokens.get(pos);
	}

	private static boolean isKeyword(Token token, String keyword) {
		return token.kind == 'i' && token.text.equalsIgnoreCase(keyword);
	}

	private boolean acceptKeyword(String keyword) {
		if (!isKeyword(peek(), keyword))
			return false;
		pos++;
		return true;
	}

	private String expectKeyword(String... keywords) {
		for (String keyword : keywords) {
			if (acceptKeyword(keyword))
				return keyword;
		}
		throw error(peek().position, "Syntax error: expected %s but found '%s'", String.join(" or ", keywords), peek().text);
	}

	private boolean accept(String operator) {
		if (peek().kind != 'o' || !peek().text.equals(operator))
			return false;
		pos++;
		return true;
	}

	private Token expect(char kind, String description) {
		Token token = peek();
		// For kind o the description is the operator text itself, so expect('o', ")") matches only
		// a closing parenthesis.
		if (token.kind != kind || kind == 'o' && !token.text.equals(description))
			throw error(token.position, "Syntax error: expected %s but found '%s'", description, token.text);
		pos++;
		return token;
	}

	// the message with the line and column of the query position
	private EntityQueryException error(int position, String format, Object... args) {
		int line = 1;
		int column = 1;
		for (int i = 0; i < position; i++) {
			column = query.charAt(i) == '\n' ? 1 : column + 1;
			line += query.charAt(i) == '\n' ? 1 : 0;
		}
		return new EntityQueryException(String.format(format, args) + String.format(" at line %d, column %d.", line, column));
	}
}
