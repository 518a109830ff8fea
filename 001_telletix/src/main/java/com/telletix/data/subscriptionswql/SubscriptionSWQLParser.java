package com.telletix.data.subscriptionswql;

import com.telletix.data.subscriptionswql.ast.SubscriptionQuery;

/**
 * Parses subscription queries.
 */
public final class SubscriptionSWQLParser {

	private SubscriptionSWQLParser() {
	}

	public static SubscriptionQuery parse(String query) {
		throw new UnsupportedOperationException("see issue: Change broker: subscriptions in PostgreSQL, matching and notification delivery");
	}
}
