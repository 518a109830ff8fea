package com.telletix.data.subscriptionswql.ast;

/**
 * SUBSCRIBE &lt;IndicationType&gt; [WHERE condition]
 */
public class EventSubscriptionQuery extends SubscriptionQuery {

	private final String indicationType;
	private final Object condition;

	public EventSubscriptionQuery(String indicationType, Object condition) {
		this.indicationType = indicationType;
		this.condition = condition;
	}

	public String getIndicationType() {
		return indicationType;
	}

	public Object getCondition() {
		return condition;
	}
}
