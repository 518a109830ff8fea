/*
 * Lists the kinds of credential: none, certificate or user name.
 */
package com.telletix.informationservice.changebroker;

public enum CredentialType {

    None,
    Certificate,
    Username
}
