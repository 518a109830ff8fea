package com.telletix.data.swql;

/**
 * An entity queried in the FROM clause.
 */
public interface ISourceExpression {
	String getAlias();
}
