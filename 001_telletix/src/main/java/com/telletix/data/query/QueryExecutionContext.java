/*
 * Holds the schema, provider catalog, limitation provider, caller identity, access resolver and
 * endpoint of one query, plus three mutable collections: case-insensitive parameters, limitation
 * IDs and free-form items. A static ThreadLocal makes one context the current one for the running
 * thread. setCurrent must be called before evaluating expressions that read it, such as
 * ParameterExpression; otherwise getCurrent returns null.
 */
package com.telletix.data.query;

import com.telletix.data.addons.IEndpointInfo;
import com.telletix.data.entity.schemamodel.ISchema;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The context of the query running on the current thread.
 */
public class QueryExecutionContext implements IQueryExecutionContext {

	/**
	 * A thread keeps its context until setCurrent replaces it, for example with null; other
	 * threads do not see it.
	 */
	private static final ThreadLocal<IQueryExecutionContext> current = new ThreadLocal<IQueryExecutionContext>();

	private final ISchema schema;
	private final IDataProviderCatalog dataProviderCatalog;
	private final ILimitationProvider limitationProvider;
	private final Principal primaryIdentity;
	private final IAccessControlResolver accessControlResolver;
	private final IEndpointInfo endpointInfo;
	private final String endpointName;
	private final Map<String, Object> parameters = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private final List<Integer> limitationIDs = new ArrayList<Integer>();
	/**
	 * The getters below return these collections themselves, not copies, so a caller's changes are
	 * seen by every later reader of this context.
	 */
	private final Map<String, Object> items = new HashMap<String, Object>();

	public QueryExecutionContext(ISchema schema, IDataProviderCatalog dataProviderCatalog,
			ILimitationProvider limitationProvider, Principal primaryIdentity,
			IAccessControlResolver accessControlResolver, IEndpointInfo endpointInfo, String endpointName) {
		this.schema = schema;
		this.dataProviderCatalog = dataProviderCatalog;
		this.limitationProvider = limitationProvider;
		this.primaryIdentity = primaryIdentity;
		this.accessControlResolver = accessControlResolver;
		this.endpointInfo = endpointInfo;
		this.endpointName = endpointName;
	}

	public QueryExecutionContext(ISchema schema, IDataProviderCatalog dataProviderCatalog,
			ILimitationProvider limitationProvider, Principal primaryIdentity,
			IAccessControlResolver accessControlResolver, IEndpointInfo endpointInfo, String endpointName,
			Map<String, Object> parameters) {
		this(schema, dataProviderCatalog, limitationProvider, primaryIdentity, accessControlResolver,
				endpointInfo, endpointName);
		// A null map leaves the parameters empty; the entries are copied in, so later changes to
		// the passed map are not seen.
		if (parameters != null)
			this.parameters.putAll(parameters);
	}

	public static IQueryExecutionContext getCurrent() {
		return current.get();
	}

	public static void setCurrent(IQueryExecutionContext context) {
		current.set(context);
	}

	@Override
	public ISchema getSchema() {
		return schema;
	}

	@Override
	public IDataProviderCatalog getDataProviderCatalog() {
		return dataProviderCatalog;
	}

	@Override
	public ILimitationProvider getLimitationProvider() {
		return limitationProvider;
	}

	@Override
	public Principal getPrimaryIdentity() {
		return primaryIdentity;
	}

	@Override
	public IAccessControlResolver getAccessControlResolver() {
		return accessControlResolver;
	}

	@Override
	public IEndpointInfo getEndpointInfo() {
		return endpointInfo;
	}

	@Override
	public String getEndpointName() {
		return endpointName;
	}

	@Override
	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public Collection<Integer> getLimitationIDs() {
		return limitationIDs;
	}

	@Override
	public Map<String, Object> getItems() {
		return items;
	}
}
