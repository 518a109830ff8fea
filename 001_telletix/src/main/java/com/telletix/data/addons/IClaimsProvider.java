package com.telletix.data.addons;

import com.telletix.data.addons.accesscontrol.ClaimSet;

import java.security.Principal;

/**
 * Supplies the access claims of a user.
 */
public interface IClaimsProvider {
	ClaimSet getClaimsForUser(Principal principal);
}
