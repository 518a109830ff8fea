package com.telletix.data.subscriptionswql;

import java.util.Map;

/**
 * Evaluates a subscription condition against property values.
 */
public final class ConditionEvaluator {

	private ConditionEvaluator() {
	}

	public static boolean evaluate(Object condition, Map<String, Object> properties) {
		throw new UnsupportedOperationException("see issue: Change broker: subscriptions in PostgreSQL, matching and notification delivery");
	}
}
