/*
 * Holds a flattened copy of a subscription's delivery settings: id, endpoint address,
 * authorization token, binding, data format and credential type. The copying constructor keeps
 * only the hash code of the parent's query, not the query itself. The query text and the network
 * credential are filled only through their setters. Every other member is a plain getter or setter
 * with no validation.
 */
package com.telletix.informationservice.changebroker.util;

import com.telletix.informationservice.changebroker.CredentialType;
import com.telletix.informationservice.changebroker.DataFormat;
import com.telletix.informationservice.changebroker.Subscription;
import com.telletix.informationservice.changebroker.TransportBinding;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;

import java.util.UUID;

/**
 * Lightweight view of a subscription; keeps only the hash of the query
 * instead of the full subscription.
 */
public class SubscriptionInfo {

	public SubscriptionInfo(){}
	
	/**
	 * The parent and its query must be non-null, since getQuery().hashCode() is called directly.
	 * Equal queries give equal hash values, but an int hash can collide, so equal values do not
	 * prove the queries match.
	 */
	public SubscriptionInfo(Subscription parent) {
		setId(parent.getId());
		setEndpointAddress(parent.getEndpointAddress());
		setQueryHashvalue(parent.getQuery().hashCode());
		setAuthorizationToken(parent.getAuthorizationToken());
		setBinding(parent.getBinding());
		setDataFormat(parent.getDataFormat());
		setCredentialType(parent.getCredentialType());
	}
	
	private UUID id;
	private String endpointAddress;
	/**
	 * Stays null after either constructor; only setQuery fills it.
	 */
	private String query;
	private String authorizationToken;
	private DataFormat dataFormat;
	private CredentialType credentialType;
	private TransportBinding binding;
	/**
	 * Set from the parent's query by the copying constructor; 0 after the no-argument constructor
	 * until setQueryHashvalue is called.
	 */
	private int queryHashvalue;
	/**
	 * Not copied from the parent subscription; only setCredential fills it.
	 */
	private NetworkCredential credential;
	
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getEndpointAddress() {
		return endpointAddress;
	}

	public void setEndpointAddress(String endpointAddress) {
		this.endpointAddress = endpointAddress;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getAuthorizationToken() {
		return authorizationToken;
	}

	public void setAuthorizationToken(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	public DataFormat getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(DataFormat dataFormat) {
		this.dataFormat = dataFormat;
	}

	public CredentialType getCredentialType() {
		return credentialType;
	}

	public void setCredentialType(CredentialType credentialType) {
		this.credentialType = credentialType;
	}

	public TransportBinding getBinding() {
		return binding;
	}

	public void setBinding(TransportBinding binding) {
		this.binding = binding;
	}

	public int getQueryHashvalue() {
		return queryHashvalue;
	}

	public void setQueryHashvalue(int queryHashvalue) {
		this.queryHashvalue = queryHashvalue;
	}

	public NetworkCredential getCredential() {
		return credential;
	}

	public void setCredential(NetworkCredential credential) {
		this.credential = credential;
	}
}
