/*
 * Caches the credentials of another ICredentialProvider in memory and writes changes through to
 * it. The first call to any method loads the full set once, under a lock with a second null check,
 * into a map whose keys ignore case. Later reads come from the cache. Saves and deletes update the
 * cache first and reach the backing provider only if the cache actually changed.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.InvalidOperationException;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CachedCredentialProvider implements ICredentialProvider {

    private final ICredentialProvider credentialProviderDAL;
    /**
     * Stays null until the first load; volatile so the unlocked null check sees the map once
     * another thread publishes it.
     */
    private volatile Map<String, NetworkCredential> cachedCredentials;
    private final Lock sync = new ReentrantLock();

    public CachedCredentialProvider(ICredentialProvider credentialProviderDal) {
        credentialProviderDAL = credentialProviderDal;
    }

    private void loadCredentials() {
        if (credentialProviderDAL == null) {
            throw new InvalidOperationException("No credential provider was configured.");
        }

        if (cachedCredentials == null) {
            sync.lock();
            try {
                if (cachedCredentials == null) {
                    // Keys ignore case, so "Mail" and "mail" refer to the same credential.
                    TreeMap<String, NetworkCredential> tmap = new TreeMap<String, NetworkCredential>(String.CASE_INSENSITIVE_ORDER);
                    tmap.putAll(credentialProviderDAL.getCredentials());
                    cachedCredentials = Collections.synchronizedMap(tmap);
                }
            } finally {
                sync.unlock();
            }
        }
    }

    @Override
    public void saveCredential(String key, String userName, String password) {
        if (key == null) {
            throw new ArgumentNullException("key");
        }

        if (userName == null) {
            throw new ArgumentNullException("username");
        }

        loadCredentials();

        // Locking the synchronized map makes the check and the put one step. A key that already
        // exists is neither overwritten nor saved again.
        synchronized (cachedCredentials) {
            if (!cachedCredentials.containsKey(key)) {
                cachedCredentials.put(key, new NetworkCredential(userName, password));
                credentialProviderDAL.saveCredential(key, userName, password);
            }
        }
    }

    @Override
    public void deleteCredential(String key) {
        if (key == null) {
            throw new ArgumentNullException("key");
        }
        
        // With no backing provider, deleting does nothing rather than throwing as the other
        // methods do.
        if (credentialProviderDAL == null) return;
        
        loadCredentials();

        // The backing provider is called only when the key was cached, so unknown keys never reach
        // it.
        if (cachedCredentials.remove(key) != null) {
            credentialProviderDAL.deleteCredential(key);
        }
    }

    @Override
    public NetworkCredential getCredential(String key) {
        if (key == null) {
            throw new ArgumentNullException("key");
        }

        loadCredentials();

        return cachedCredentials.get(key);
    }

    @Override
    public Map<String, NetworkCredential> getCredentials() {
        loadCredentials();

        // Iterating a synchronized map needs its lock held; callers get a HashMap copy, so its
        // keys no longer ignore case.
        synchronized (cachedCredentials) {
            return new HashMap<String, NetworkCredential>(cachedCredentials);
        }
    }
}
