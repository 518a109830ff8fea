/*
 * Bundles everything a running query needs; QueryExecutionContext implements it and holds one per
 * thread, so nodes such as ParameterExpression read their values from it while they evaluate.
 */
package com.telletix.data.query;

import com.telletix.data.addons.IEndpointInfo;
import com.telletix.data.entity.schemamodel.ISchema;

import java.security.Principal;
import java.util.Collection;
import java.util.Map;

/**
 * What a query runs with: schema, providers, caller, access control and parameters.
 */
public interface IQueryExecutionContext {
	ISchema getSchema();

	IDataProviderCatalog getDataProviderCatalog();

	ILimitationProvider getLimitationProvider();

	Principal getPrimaryIdentity();

	IAccessControlResolver getAccessControlResolver();

	IEndpointInfo getEndpointInfo();

	String getEndpointName();

	Map<String, Object> getParameters();

	Collection<Integer> getLimitationIDs();

	Map<String, Object> getItems();
}
