/*
 * Parses a WHERE clause against the Metadata schema loaded from a resource, then runs
 * ExtractQueryParamsVisitor with a handler that accepts every property but takes only non-null
 * equalities into a shared map. The test checks both the collected map and the expression that
 * remains.
 */
package com.telletix.informationservice.utils.queryparamhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.entity.schemamodel.SchemaLoader;
import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.QueryExpressionFactory;
import com.telletix.data.swql.ISelectStatement;
import com.telletix.data.swql.parsetree.ParseTreeFacade;
import com.telletix.data.util.IterableUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The visitor on WHERE clauses that the SWQL parser builds, with a handler that takes equalities.
 */
class ExtractQueryParamsVisitorTest {

	private final ISchema schema = new SchemaLoader().loadSchemas(List.of(), List.of("schemas/Metadata.xml"));
	/**
	 * Insertion order makes toString list parameters in condition order; the map is shared between
	 * calls, so the test clears it.
	 */
	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	@Test
	void splitsParametersFromTheRemainingCondition() {
		// The two equalities move into the map and only the comparison the handler refused
		// remains.
		assertEquals("Type > 'x'", extract("Name = 'a' AND IsKey = true AND Type > 'x'"));
		assertEquals("{Name=a, IsKey=true}", parameters.toString());

		parameters.clear();
		// The single-value IN reaches the handler as Equal with value b, while IS NULL stays in
		// the condition.
		assertEquals("Units IS NULL", extract("Name IN ('b') AND Units IS NULL AND IsKey = false"));
		assertEquals("{Name=b, IsKey=false}", parameters.toString());
	}

	private String extract(String where) {
		ISelectStatement select = (ISelectStatement) IterableUtils.first(ParseTreeFacade.makeSwqlParser()
			.parse("SELECT Name FROM Metadata.Property WHERE " + where, schema, null).getSelectStatements());
		QueryParamHandler<String> handler = new QueryParamHandler<String>() {
			public String decodeProperty(String property) {
				return property;
			}

			public boolean isParamProperty(String property) {
				return true;
			}

			public boolean handleParamExpression(String property, ComparisonKind operator, Object value) {
				// Returning false leaves the comparison in the remaining expression.
				if (operator != ComparisonKind.Equal || value == null)
					return false;
				parameters.put(property, value);
				return true;
			}
		};
		IExpression remaining = select.getWhere().accept(new ExtractQueryParamsVisitor<String>(handler, new QueryExpressionFactory()));
		// String.valueOf gives "null" when no condition remains.
		return String.valueOf(remaining);
	}
}
