/*
 * Holds the settings Swis reads once in its constructor: connect and socket timeouts, the user
 * agent and the socket factory for https. Instances come only from the builder, which starts from
 * defaults of 60000 and 120000 milliseconds and a fixed user agent. build copies the builder's
 * values. When no SSL factory was given, build substitutes HttpClient's default one, so
 * getSslConnectionSocketFactory never returns null.
 */
package com.telletix.informationservice.simpleclient;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

public final class SwisClientParams {
    private int connectionTimeout;
    private int socketTimeout;
    private String userAgent;
    private ConnectionSocketFactory sslConnectionSocketFactory;

    private SwisClientParams() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public ConnectionSocketFactory getSslConnectionSocketFactory() {
        return sslConnectionSocketFactory;
    }

    public static final class Builder {
        private int connectionTimeout;
        private int socketTimeout;
        private String userAgent;
        private ConnectionSocketFactory sslConnectionSocketFactory;

        /**
         * These defaults apply unless a setter overrides them; the SSL factory starts as null and
         * is resolved in build.
         */
        private Builder() {
            connectionTimeout = 60000;
            socketTimeout = 120000;
            userAgent = "SWIS client";
        }

        /**
         * Passed to RequestConfig.setConnectTimeout in milliseconds; HttpClient reads 0 as no
         * timeout.
         */
        public Builder connectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder socketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * ConnectionSocketFactory for SSL.
         *
         * Default implementation uses the platform's default certificate and host name verification.
         * Pass an SSLConnectionSocketFactory configured for your needs.
         */
        public Builder sslConnectionSocketFactory(ConnectionSocketFactory sslConnectionSocketFactory) {
            // Passing null, or never calling this, makes build use the default factory.
            this.sslConnectionSocketFactory = sslConnectionSocketFactory;
            return this;
        }

        /**
         * Copies the values into a new instance, so changing the builder afterwards does not
         * affect params that were already built.
         */
        public SwisClientParams build() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
            SwisClientParams swisClientParams = new SwisClientParams();
            swisClientParams.connectionTimeout = connectionTimeout;
            swisClientParams.socketTimeout = socketTimeout;
            swisClientParams.userAgent = userAgent;


            if (sslConnectionSocketFactory == null) {
                // platform default certificate and host name verification
                swisClientParams.sslConnectionSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
            } else {
                swisClientParams.sslConnectionSocketFactory = sslConnectionSocketFactory;
            }

            return swisClientParams;
        }
    }
}
