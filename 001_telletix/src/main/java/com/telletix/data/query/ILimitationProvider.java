/*
 * Rewrites queries to restrict them per identity; QueryProcessor calls applyLimitations only when
 * supportsStorageLimitation is true, and applyLimitationsToEntities only when
 * supportsEntityLimitation is true, storage first.
 */
package com.telletix.data.query;

import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.swql.IQueryExpr;
import com.telletix.data.swql.ISelectStatement;

import java.security.Principal;

/**
 * Restricts queries to what a user may see.
 */
public interface ILimitationProvider {
	IQueryExpr applyLimitations(ISchema schema, IQueryExpr query, Principal identity);

	ISelectStatement applyLimitationsToEntities(ISchema schema, ISelectStatement select, Principal identity);

	boolean supportsEntityLimitation();

	boolean supportsStorageLimitation();
}
