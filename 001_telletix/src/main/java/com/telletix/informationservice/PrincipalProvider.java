/*
 * Supplies the current caller from the Spring Security context, returning the Authentication
 * itself when present and otherwise the shared UnknownPrincipal.
 */
package com.telletix.informationservice;

import com.telletix.data.addons.IPrincipalProvider;

import java.security.Principal;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class PrincipalProvider implements IPrincipalProvider {

	// define an unknown user principal
	static class NoPrincipal implements Principal {

		public String getName() {
			return "";
		}
	}

	/**
	 * Single shared instance; InformationService compares against it by reference to grant full
	 * access when no one is authenticated.
	 */
	public static final Principal UnknownPrincipal = new NoPrincipal();

	public Principal getPrincipal() {

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null) {
			return authentication;
		}

		return UnknownPrincipal;
	}
}
