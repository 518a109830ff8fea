package com.telletix.data.addons;

import java.security.Principal;

/**
 * Supplies the caller of the current request.
 */
public interface IPrincipalProvider {
	Principal getPrincipal();
}
