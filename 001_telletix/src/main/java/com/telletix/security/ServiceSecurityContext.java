package com.telletix.security;

/**
 * The security context of the current service call.
 */
public class ServiceSecurityContext {
}
