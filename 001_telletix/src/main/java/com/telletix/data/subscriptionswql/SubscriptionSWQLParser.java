/*
 * Turns a subscription query string into a ChangeSubscriptionQuery or an EventSubscriptionQuery
 * with an Expression tree as its condition. The constructor tokenizes the whole string first and
 * rejects leftover text. parseQuery then walks the token list with a position cursor, through the
 * recursive descent ladder or, and, not and operand, where OR binds loosest. Keywords match
 * without regard to case, and every failure becomes an InvalidArgumentException that carries the
 * full query text.
 */
package com.telletix.data.subscriptionswql;

import com.telletix.data.ErrorCode;
import com.telletix.data.InvalidArgumentException;
import com.telletix.data.subscriptionswql.ast.ChangeSubscriptionQuery;
import com.telletix.data.subscriptionswql.ast.EventSubscriptionQuery;
import com.telletix.data.subscriptionswql.ast.Expression;
import com.telletix.data.subscriptionswql.ast.Expression.Operator;
import com.telletix.data.subscriptionswql.ast.SubscriptionQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses subscription queries: {@code SUBSCRIBE <IndicationType> [WHERE cond]} and
 * {@code SUBSCRIBE CHANGES TO <EntityType> [INCLUDE p1, p2] [WHEN cond]}.
 * A query that does not parse raises an {@link InvalidArgumentException}.
 */
public final class SubscriptionSWQLParser {

	/**
	 * Each match skips leading whitespace and captures one token: a quoted string with '' as an
	 * escaped quote, an optionally negative number, a name that may contain dots, a two-character
	 * comparison, or one punctuation mark.
	 */
	private static final Pattern TOKEN = Pattern.compile(
		"\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|<>|!=|<=|>=|[=<>(),])");
	/**
	 * Parallel by index to COMPARISON_OPERATORS; both <> and != map to NotEqual.
	 */
	private static final String[] COMPARISONS = { "=", "<>", "!=", "<", "<=", ">", ">=" };
	private static final Operator[] COMPARISON_OPERATORS = { Operator.Equal, Operator.NotEqual, Operator.NotEqual,
		Operator.Less, Operator.LessOrEqual, Operator.Greater, Operator.GreaterOrEqual };

	private final String query;
	private final List<String> tokens = new ArrayList<String>();
	private int position;

	private SubscriptionSWQLParser(String query) {
		this.query = query;
		Matcher matcher = TOKEN.matcher(query);
		int end = 0;
		// Requiring matcher.start() == end keeps tokens contiguous apart from the whitespace the
		// pattern consumes, so the loop stops at the first character that no alternative matches.
		while (matcher.find(end) && matcher.start() == end) {
			tokens.add(matcher.group(1));
			end = matcher.end();
		}
		// Whatever remains after the last contiguous token, such as a stray '#', is reported as
		// unexpected.
		if (!query.substring(end).trim().isEmpty())
			throw error("unexpected '" + query.substring(end).trim() + "'");
	}

	public static SubscriptionQuery parse(String query) {
		return new SubscriptionSWQLParser(query).parseQuery();
	}

	private SubscriptionQuery parseQuery() {
		expect("SUBSCRIBE");
		SubscriptionQuery result;
		// Two tokens of lookahead are needed: CHANGES alone could be an indication type name, so
		// only CHANGES followed by TO selects the change form.
		if (peek("CHANGES") && "TO".equalsIgnoreCase(token(position + 1))) {
			position += 2;
			String entityType = name();
			// Null means there was no INCLUDE clause; with INCLUDE, the list holds at least one
			// name.
			List<String> includeProperties = null;
			if (accept("INCLUDE")) {
				includeProperties = new ArrayList<String>();
				do
					includeProperties.add(name());
				while (accept(","));
			}
			result = new ChangeSubscriptionQuery(entityType, includeProperties, accept("WHEN") ? or() : null);
		} else {
			String indicationType = name();
			result = new EventSubscriptionQuery(indicationType, accept("WHERE") ? or() : null);
		}
		if (position < tokens.size())
			throw expected("end of query");
		return result;
	}

	private Expression or() {
		Expression left = and();
		while (accept("OR"))
			left = new Expression(Operator.Or, Arrays.asList(left, and()));
		return left;
	}

	private Expression and() {
		Expression left = not();
		while (accept("AND"))
			left = new Expression(Operator.And, Arrays.asList(left, not()));
		return left;
	}

	private Expression not() {
		// NOT recurses into not itself, so NOT NOT x gives two Not nodes, and NOT binds tighter
		// than AND.
		if (accept("NOT"))
			return negate(not());
		if (accept("(")) {
			Expression condition = or();
			expect(")");
			return condition;
		}
		Expression left = operand();
		// Comparisons are tried before IS, LIKE and IN; at the end of input token returns null and
		// indexOf gives -1.
		int comparison = Arrays.asList(COMPARISONS).indexOf(token(position));
		if (comparison >= 0) {
			position++;
			return new Expression(COMPARISON_OPERATORS[comparison], Arrays.asList(left, operand()));
		}
		if (accept("IS")) {
			boolean negated = accept("NOT");
			expect("NULL");
			Expression isNull = new Expression(Operator.IsNull, Arrays.asList(left));
			return negated ? negate(isNull) : isNull;
		}
		// A NOT after the operand is valid only before LIKE or IN, so x NOT IN (1, 2) becomes
		// Not(In(x, 1, 2)).
		boolean negated = accept("NOT");
		List<Expression> operands = new ArrayList<Expression>(Arrays.asList(left));
		Expression predicate;
		if (accept("LIKE")) {
			operands.add(operand());
			predicate = new Expression(Operator.Like, operands);
		} else {
			// Also reached when no predicate follows the operand, so a bare property such as WHERE
			// Active fails with 'IN' expected.
			expect("IN");
			expect("(");
			do
				operands.add(operand());
			while (accept(","));
			expect(")");
			predicate = new Expression(Operator.In, operands);
		}
		return negated ? negate(predicate) : predicate;
	}

	private Expression operand() {
		String token = token(position);
		// An operand is recognized by its first character (a quote, a digit, a minus sign, a
		// letter or an underscore), so ( or = is rejected here.
		if (token == null || !(Character.isLetterOrDigit(token.charAt(0)) || "_'-".indexOf(token.charAt(0)) >= 0))
			throw expected("operand");
		position++;
		if (token.startsWith("'"))
			return new Expression(Operator.Literal, token.substring(1, token.length() - 1).replace("''", "'"));
		if (token.startsWith("-") || Character.isDigit(token.charAt(0)))
			return new Expression(Operator.Literal, new BigDecimal(token));
		if (token.equalsIgnoreCase("NULL"))
			return new Expression(Operator.Literal, (Object) null);
		if (token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE"))
			return new Expression(Operator.Literal, Boolean.valueOf(token));
		return new Expression(Operator.Property, token);
	}

	private static Expression negate(Expression condition) {
		return new Expression(Operator.Not, Arrays.asList(condition));
	}

	private String name() {
		String token = token(position);
		// Names must start with a letter or underscore, so a string or a number cannot serve as a
		// type or property name.
		if (token == null || !(Character.isLetter(token.charAt(0)) || token.charAt(0) == '_'))
			throw expected("name");
		position++;
		return token;
	}

	private String token(int index) {
		return index < tokens.size() ? tokens.get(index) : null;
	}

	private boolean peek(String keyword) {
		return keyword.equalsIgnoreCase(token(position));
	}

	private boolean accept(String keyword) {
		if (!peek(keyword))
			return false;
		position++;
		return true;
	}

	private void expect(String keyword) {
		if (!accept(keyword))
			throw expected("'" + keyword + "'");
	}

	private InvalidArgumentException expected(String what) {
		return error(what + " expected " + (position < tokens.size() ? "at '" + tokens.get(position) + "'" : "at the end"));
	}

	private InvalidArgumentException error(String message) {
		return new InvalidArgumentException("Invalid subscription query '" + query + "': " + message, ErrorCode.InvalidArguments);
	}
}
