/*
 * Checks how AccessControlManager settles a request for operations against claims on an entity and
 * on one of its properties. The test mocks an entity type, two of its properties and an unrelated
 * entity, builds a manager from two claim sets, and asks for every operation on each, so each
 * result shows which claim applies.
 */
package com.telletix.data.addons.accesscontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.IProperty;

import java.util.EnumSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AccessControlManagerTest {

	@Test
	void mostSpecificClaimDecides() {
		IEntityType subscription = mock(IEntityType.class);
		when(subscription.getIdentity()).thenReturn("System.Subscription");
		IProperty query = mock(IProperty.class);
		when(query.getParent()).thenReturn(subscription);
		when(query.getName()).thenReturn("Query");
		IProperty id = mock(IProperty.class);
		when(id.getParent()).thenReturn(subscription);
		when(id.getName()).thenReturn("Id");
		IEntityType other = mock(IEntityType.class);
		when(other.getIdentity()).thenReturn("System.SystemIdentifier");

		// Two claim sets: the entity grants Read and Delete, while the narrower key for its Query
		// property grants nothing.
		AccessControlManager manager = AccessControlManager.fromClaims(
			new ClaimSet(Map.of("System.Subscription", EnumSet.of(AccessControlOperation.Read, AccessControlOperation.Delete))),
			new ClaimSet(Map.of("System.Subscription.Query", EnumSet.noneOf(AccessControlOperation.class))));
		EnumSet<AccessControlOperation> all = EnumSet.allOf(AccessControlOperation.class);

		assertEquals(EnumSet.of(AccessControlOperation.Read, AccessControlOperation.Delete), manager.resolveAccess(subscription, all));
		// Id has no claim of its own, so it gets its entity's Read and Delete out of the requested
		// set.
		assertEquals(EnumSet.of(AccessControlOperation.Read, AccessControlOperation.Delete), manager.resolveAccess(id, all));
		assertEquals(EnumSet.noneOf(AccessControlOperation.class), manager.resolveAccess(query, all));
		// An entity with no claim gets nothing, whereas the Null manager returns the request
		// unchanged.
		assertEquals(EnumSet.noneOf(AccessControlOperation.class), manager.resolveAccess(other, all));
		assertEquals(all, AccessControlManager.Null.resolveAccess(other, all));
	}
}
