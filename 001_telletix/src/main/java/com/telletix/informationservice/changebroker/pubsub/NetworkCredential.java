/*
 * Immutable pair of user name and password for authenticating against a subscriber endpoint;
 * neither value is checked for null.
 */
package com.telletix.informationservice.changebroker.pubsub;

/**
 * User name and password for a subscriber endpoint.
 */
public class NetworkCredential {

	private final String userName;
	private final String password;

	public NetworkCredential(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
