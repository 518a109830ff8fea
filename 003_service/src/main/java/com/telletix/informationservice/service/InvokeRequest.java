/*
 * Holds the entity, verb and parameter list of an invoke request; the @NotEmpty constraints sit on
 * the entity and verb getters, so bean validation rejects a request where either is null or empty.
 */
package com.telletix.informationservice.service;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotEmpty;

/**
 * Entity for mapping JSON requests to Invoke calls.
 * 
 */
public class InvokeRequest {

	private String entity;
	private String verb;
	/**
	 * Starts as an empty list, so getParameters returns non-null unless setParameters is given
	 * null.
	 */
	private List<Object> parameters = new ArrayList<Object>();
	
	@NotEmpty
	public String getEntity() {
		return entity;
	}
	public void setEntity(String entity) {
		this.entity = entity;
	}
	@NotEmpty
	public String getVerb() {
		return verb;
	}
	public void setVerb(String verb) {
		this.verb = verb;
	}
	
	List<Object> getParameters() {
		return parameters;
	}
	
	void setParameters(List<Object> parameters) {
		this.parameters = parameters;
	}
}
