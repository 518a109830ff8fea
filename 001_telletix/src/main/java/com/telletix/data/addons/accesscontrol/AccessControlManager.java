/*
 * Decides which of the requested operations a caller may perform on an entity, property or verb,
 * using claims merged from one or more claim sets. Each resolveAccess overload builds a resource
 * name and passes it with its entity name to resolve, which picks the most specific claim that
 * exists and keeps only the requested operations that claim grants. A manager without claims
 * returns the requested operations unchanged.
 */
package com.telletix.data.addons.accesscontrol;

import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.IEntityVerb;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.IAccessControlResolver;

import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Resolves access from claims. {@link #FullAccess} grants everything; {@link #Null}, used where no access
 * control is configured, applies none and grants everything too.
 */
public class AccessControlManager implements IAccessControlResolver {

	public static final AccessControlManager FullAccess = new AccessControlManager(null);

	public static final AccessControlManager Null = new AccessControlManager(null);

	private final Map<String, EnumSet<AccessControlOperation>> claims;

	private AccessControlManager(Map<String, EnumSet<AccessControlOperation>> claims) {
		this.claims = claims;
	}

	/** A manager that grants the operations of the given claim sets together. */
	public static AccessControlManager fromClaims(ClaimSet... claimSets) {
		// Case-insensitive keys, matching ClaimSet, so "system.subscription" and
		// "System.Subscription" are one resource.
		Map<String, EnumSet<AccessControlOperation>> claims =
			new TreeMap<String, EnumSet<AccessControlOperation>>(String.CASE_INSENSITIVE_ORDER);
		for (ClaimSet claimSet : claimSets) {
			// Null claim sets are skipped, and a call with no sets yields an empty but non-null
			// map, which denies everything.
			if (claimSet == null)
				continue;
			for (Map.Entry<String, EnumSet<AccessControlOperation>> claim : claimSet.getClaims().entrySet()) {
				EnumSet<AccessControlOperation> granted = claims.get(claim.getKey());
				// The first set's operations are copied, so the later union does not change a
				// ClaimSet's own sets; a resource claimed in several sets gets every operation any
				// of them grants.
				if (granted == null)
					claims.put(claim.getKey(), EnumSet.copyOf(claim.getValue()));
				else
					granted.addAll(claim.getValue());
			}
		}
		return new AccessControlManager(claims);
	}

	@Override
	public EnumSet<AccessControlOperation> resolveAccess(IEntityType entity, EnumSet<AccessControlOperation> operations) {
		// With no parent, an entity is checked against its own claim and then against "*".
		return resolve(operations, entity.getIdentity(), null);
	}

	@Override
	public EnumSet<AccessControlOperation> resolveAccess(IProperty property, EnumSet<AccessControlOperation> operations) {
		// A property without a parent is looked up as ".Name", with "" as its entity.
		String parent = property.getParent() == null ? "" : property.getParent().getIdentity();
		return resolve(operations, parent + "." + property.getName(), parent);
	}

	@Override
	public EnumSet<AccessControlOperation> resolveAccess(IEntityVerb verb, EnumSet<AccessControlOperation> operations) {
		String parent = verb.getParent().getIdentity();
		return resolve(operations, parent + "." + verb.getName(), parent);
	}

	// the most specific claim wins: the member, then its entity, then *
	private EnumSet<AccessControlOperation> resolve(EnumSet<AccessControlOperation> operations, String resource,
			String parent) {
		// A fresh copy is returned in every case, so callers may change the result without
		// touching the request.
		EnumSet<AccessControlOperation> result = EnumSet.copyOf(operations);
		if (claims == null)
			return result;
		EnumSet<AccessControlOperation> granted = claims.get(resource);
		if (granted == null && parent != null)
			granted = claims.get(parent);
		if (granted == null)
			granted = claims.get("*");
		// Example: claims {System.Subscription: [Read], *: [Read, Invoke]}; Invoke on verb
		// System.Subscription.Query finds no member claim, takes the entity claim [Read], and
		// comes back empty.
		if (granted == null)
			return EnumSet.noneOf(AccessControlOperation.class);
		result.retainAll(granted);
		return result;
	}
}
