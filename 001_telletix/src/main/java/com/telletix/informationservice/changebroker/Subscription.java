/*
 * Mutable holder for one subscription: its identity, endpoint address, query text, delivery
 * bookkeeping, description, authorization token, and the data format, credential type and
 * transport binding used to deliver to it. Every field is private with a plain getter and setter.
 * No validation or defaults apply beyond Java's own, so references start as null and the attempt
 * counter starts at zero.
 */
package com.telletix.informationservice.changebroker;

import java.time.ZonedDateTime;
import java.util.UUID;

public class Subscription {
	/**
	 * Null until SubscriptionManager.addSubscription assigns a random UUID; that id then keys its
	 * maps, and its string form keys the stored credential.
	 */
	private UUID id;
	 private String endpointAddress;
	 /**
	  * SubscriptionManager parses this text and detects duplicate subscriptions by its String
	  * hashCode.
	  */
	 private String query;
	 private ZonedDateTime lastSuccessfulDelivery;
	 /**
	  * Zero by default and changed only through the setter; nothing here updates it or
	  * firstCurrentFailure.
	  */
	 private int failedDeliveryAttempts;
	 private ZonedDateTime firstCurrentFailure;
	 private String description;
	 private String authorizationToken;
	 private DataFormat dataFormat;
	 private CredentialType credentialType;
	 private TransportBinding binding;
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
	public ZonedDateTime getLastSuccessfulDelivery() {
		return lastSuccessfulDelivery;
	}
	public void setLastSuccessfulDelivery(ZonedDateTime lastSuccessfulDelivery) {
		this.lastSuccessfulDelivery = lastSuccessfulDelivery;
	}
	public int getFailedDeliveryAttempts() {
		return failedDeliveryAttempts;
	}
	public void setFailedDeliveryAttempts(int failedDeliveryAttempts) {
		this.failedDeliveryAttempts = failedDeliveryAttempts;
	}
	public ZonedDateTime getFirstCurrentFailure() {
		return firstCurrentFailure;
	}
	public void setFirstCurrentFailure(ZonedDateTime firstCurrentFailure) {
		this.firstCurrentFailure = firstCurrentFailure;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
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
	
}
