/*
 * Tests the subscription SWQL parser and ConditionEvaluator: both query forms, rejection of
 * malformed text with InvalidArgumentException, and evaluation of WHERE conditions against a
 * property map under SQL rules for case, quoting, LIKE and unknown values.
 */
package com.telletix.data.subscriptionswql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.data.InvalidArgumentException;
import com.telletix.data.subscriptionswql.ast.ChangeSubscriptionQuery;
import com.telletix.data.subscriptionswql.ast.EventSubscriptionQuery;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SubscriptionSWQLParserTest {

	@Test
	void parsesBothFormsAndRefusesBadSyntax() {
		EventSubscriptionQuery event = (EventSubscriptionQuery) SubscriptionSWQLParser.parse("SUBSCRIBE System.InstanceCreated");
		assertEquals("System.InstanceCreated", event.getIndicationType());
		assertNull(event.getCondition());
		// Keywords are accepted in lower case; the change form carries the entity, the included
		// properties and a WHEN condition.
		ChangeSubscriptionQuery change = (ChangeSubscriptionQuery) SubscriptionSWQLParser.parse(
			"subscribe changes to Orion.Nodes include Caption, Status when Status = 2");
		assertEquals("Orion.Nodes", change.getEntityType());
		assertEquals(Arrays.asList("Caption", "Status"), change.getIncludeProperties());
		assertTrue(ConditionEvaluator.evaluate(change.getCondition(), map("Status", 2)));
		// Malformed inputs, among them a change query using WHERE instead of WHEN and trailing
		// text after a condition.
		for (String query : new String[] { "", "SUBSCRIBE", "SELECT A FROM B", "SUBSCRIBE X WHERE", "SUBSCRIBE X WHERE A =",
			"SUBSCRIBE X WHERE (A = 1", "SUBSCRIBE X WHERE A = 'open", "SUBSCRIBE X WHERE A IN 1", "SUBSCRIBE X Y",
			"SUBSCRIBE CHANGES TO X INCLUDE", "SUBSCRIBE CHANGES TO X WHERE A = 1", "SUBSCRIBE X WHERE A = 1 ;" })
			assertThrows(InvalidArgumentException.class, () -> SubscriptionSWQLParser.parse(query), query);
	}

	@Test
	void evaluatesConditionsAsSql() {
		Map<String, Object> properties = map("Status", 1, "Name", "Node's", "Flag", true, "Ratio", 0.5);
		// All must hold: property names and strings compare without case, '' escapes a quote, _
		// and % are LIKE wildcards, and an OR is true when one side is true even if the other
		// compares the absent Missing.
		for (String condition : new String[] { "Status = 1", "status <= 1.0", "Status > -1", "Ratio < 1", "Name = 'node''s'",
			"Name LIKE 'N_DE%S'", "Name <> 'x' AND (Status IN (3, 1) OR Missing = 1)", "Missing IS NULL AND Name IS NOT NULL",
			"NOT (Status NOT IN (1, 2))", "Flag = true", "Status = 2 AND Name = 'x' OR Status = 1", "NOT Name NOT LIKE '%S'",
			"Missing = 1 OR Status >= 1" })
			assertTrue(ConditionEvaluator.evaluate(condition(condition), properties), condition);
		// None may hold: '= NULL' and NOT of a comparison with an absent property stay unknown,
		// which counts as false.
		for (String condition : new String[] { "Status != 1", "Status > 1", "Name LIKE 'Node'", "Missing = NULL", "NOT Missing = 1",
			"Missing IN (1, 2) OR Missing NOT IN (1)", "Status = 1 AND (Missing = 1 OR Flag = false)", "Name IS NULL" })
			assertFalse(ConditionEvaluator.evaluate(condition(condition), properties), condition);
	}

	private static com.telletix.data.subscriptionswql.ast.Expression condition(String condition) {
		// Wraps a bare condition in an event subscription so the parser can be reused.
		return ((EventSubscriptionQuery) SubscriptionSWQLParser.parse("SUBSCRIBE X WHERE " + condition)).getCondition();
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Arguments alternate key and value.
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}
}
