package com.telletix.data.query.expressions;

/**
 * Connectors of {@link ILogicalExpression}.
 */
public enum LogicalConnector {
	And,
	Or
}
