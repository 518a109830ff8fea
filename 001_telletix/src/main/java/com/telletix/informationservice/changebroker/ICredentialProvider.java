/*
 * Stores user-name and password credentials under string keys; CachedCredentialProvider implements
 * it and also wraps another implementation as its backing store.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;

import java.util.Map;

public interface ICredentialProvider {

    void saveCredential(String key, String userName, String password);

    void deleteCredential(String key);

    NetworkCredential getCredential(String key);

    Map<String, NetworkCredential> getCredentials();
}
