/*
 * Holds the parsed form of an event subscription: the indication type name and the optional WHERE
 * condition, which is null when the query has none.
 */
package com.telletix.data.subscriptionswql.ast;

/**
 * SUBSCRIBE &lt;IndicationType&gt; [WHERE condition]
 */
public class EventSubscriptionQuery extends SubscriptionQuery {

	private final String indicationType;
	private final Expression condition;

	public EventSubscriptionQuery(String indicationType, Expression condition) {
		this.indicationType = indicationType;
		this.condition = condition;
	}

	public String getIndicationType() {
		return indicationType;
	}

	public Expression getCondition() {
		return condition;
	}
}
