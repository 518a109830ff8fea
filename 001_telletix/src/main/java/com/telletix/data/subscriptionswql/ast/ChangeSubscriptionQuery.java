/*
 * Holds the parsed form of a change subscription: the entity type, the optional INCLUDE property
 * names and the optional WHEN condition, each stored as given.
 */
package com.telletix.data.subscriptionswql.ast;

import java.util.List;

/**
 * SUBSCRIBE CHANGES TO &lt;EntityType&gt; [INCLUDE p1, p2] [WHEN condition]
 */
public class ChangeSubscriptionQuery extends SubscriptionQuery {

	private final String entityType;
	private final List<String> includeProperties;
	private final Expression condition;

	public ChangeSubscriptionQuery(String entityType, List<String> includeProperties, Expression condition) {
		this.entityType = entityType;
		// Null when the query had no INCLUDE clause.
		this.includeProperties = includeProperties;
		this.condition = condition;
	}

	public String getEntityType() {
		return entityType;
	}

	public List<String> getIncludeProperties() {
		return includeProperties;
	}

	public Expression getCondition() {
		return condition;
	}
}
