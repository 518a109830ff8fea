/*
 * Limitation provider used when no limitation bean is available: it reports that neither entity
 * nor storage limitation is supported.
 */
package com.telletix.informationservice;

import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.query.ILimitationProvider;
import com.telletix.data.swql.IQueryExpr;
import com.telletix.data.swql.ISelectStatement;

import java.security.Principal;

public class NullLimitationProvider implements ILimitationProvider {

	/**
	 * Throws for any input, so a caller reaching either apply method gets an exception rather than
	 * an unchanged query.
	 */
	@Override
	public IQueryExpr applyLimitations(ISchema schema, IQueryExpr query, Principal identity) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ISelectStatement applyLimitationsToEntities(ISchema schema, ISelectStatement select, Principal identity) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean supportsEntityLimitation() {
		return false;
	}

	@Override
	public boolean supportsStorageLimitation() {
		return false;
	}

}
