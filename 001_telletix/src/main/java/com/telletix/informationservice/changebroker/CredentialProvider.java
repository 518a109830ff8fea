/*
 * Stores one user name and password per key in the subscriptioncredentials table and reads them
 * back as NetworkCredential objects. Saving replaces an existing entry for the key by deleting
 * before inserting. Every read loads the whole table into a new map.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Keeps the credentials of subscriptions in the change broker's database (table subscriptioncredentials).
 */
@Repository("credentialProvider")
public class CredentialProvider implements ICredentialProvider {

	private final JdbcTemplate jdbcTemplate;

	@Autowired
	public CredentialProvider(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public void saveCredential(String key, String userName, String password) {
		// Deleting first means this method leaves at most one row for the key, whatever
		// constraints the table has.
		jdbcTemplate.update("DELETE FROM subscriptioncredentials WHERE credentialkey = ?", key);
		jdbcTemplate.update("INSERT INTO subscriptioncredentials (credentialkey, username, password) VALUES (?, ?, ?)",
			key, userName, password);
	}

	@Override
	public void deleteCredential(String key) {
		jdbcTemplate.update("DELETE FROM subscriptioncredentials WHERE credentialkey = ?", key);
	}

	@Override
	public NetworkCredential getCredential(String key) {
		// Loads every credential and picks one; an unknown key gives null.
		return getCredentials().get(key);
	}

	@Override
	public Map<String, NetworkCredential> getCredentials() {
		final Map<String, NetworkCredential> credentials = new HashMap<String, NetworkCredential>();
		jdbcTemplate.query("SELECT credentialkey, username, password FROM subscriptioncredentials", rs -> {
			// Should two rows share a key, the one read later overwrites the earlier one in the
			// map.
			credentials.put(rs.getString(1), new NetworkCredential(rs.getString(2), rs.getString(3)));
		});
		return credentials;
	}
}
