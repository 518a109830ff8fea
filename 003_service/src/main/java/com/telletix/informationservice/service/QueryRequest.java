/*
 * JSON body of a query call: a query text that validation requires to be non-empty, and named
 * parameters that are never null, because a null map is replaced by an empty one.
 */
package com.telletix.informationservice.service;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotEmpty;

/**
 * Entity for mapping JSON requests to Query calls.
 * 
 */
public class QueryRequest {

	private String query;
	private Map<String, Object> parameters = new HashMap<String, Object>();

	@NotEmpty
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters == null ? new HashMap<String, Object>() : parameters;
	}
}
