package com.telletix.data.addons.accesscontrol;

import com.telletix.data.entity.schemamodel.AccessControlOperation;

import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Operations a user may perform, by resource: an entity (System.Subscription), a property or verb
 * of an entity (System.Subscription.Query), or * for every resource.
 */
public class ClaimSet {

	private final Map<String, EnumSet<AccessControlOperation>> claims =
		new TreeMap<String, EnumSet<AccessControlOperation>>(String.CASE_INSENSITIVE_ORDER);

	public ClaimSet(Map<String, EnumSet<AccessControlOperation>> claims) {
		this.claims.putAll(claims);
	}

	Map<String, EnumSet<AccessControlOperation>> getClaims() {
		return claims;
	}
}
