/*
 * Checks that SwisUri.Parse splits a swis URI into system identifier, entity type, key filter and
 * a chain of navigation steps, and that toString writes the same text back. It also pins which
 * malformed inputs Parse refuses with ArgumentException.
 */
package com.telletix.data.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telletix.data.ArgumentException;

import org.junit.jupiter.api.Test;

class SwisUriTest {

	@Test
	void parsesHostedEntityUri() {
		// The quoted value "a,b" holds a comma, so the filter split must honour quotes, or Vendor
		// would be cut short at the comma.
		SwisUri uri = SwisUri.Parse("swis://host1/Orion.Nodes/NodeID=1,Vendor=\"a,b\"/Interfaces/InterfaceID=2");

		assertEquals("host1", uri.getSystemIdentifier());
		assertEquals("Orion.Nodes", uri.getEntityType());
		assertEquals("1", uri.getFilter().get("NodeID"));
		assertEquals("a,b", uri.getFilter().get("Vendor"));
		assertEquals("Interfaces", uri.getNavigation().getNavigationProperty());
		assertEquals("2", uri.getNavigation().getFilter().get("InterfaceID"));
		// InterfaceID=2 is the last segment, so the chain ends at this step.
		assertNull(uri.getNavigation().getNavigation());
		assertEquals("swis://host1/Orion.Nodes/NodeID=1,Vendor=\"a,b\"/Interfaces/InterfaceID=2", uri.toString());
	}

	@Test
	void acceptsMergedSlashesAndRefusesMalformedUris() {
		// A single slash after the scheme still parses.
		assertEquals("5", SwisUri.Parse("swis:/host1/System.Subscription/Id=5").getFilter().get("Id"));

		// Refused inputs: another scheme, an entity type with no filter segment, and a filter with
		// no '=' value.
		assertThrows(ArgumentException.class, () -> SwisUri.Parse("http://host1/System.Subscription/Id=5"));
		assertThrows(ArgumentException.class, () -> SwisUri.Parse("swis://host1/System.Subscription"));
		assertThrows(ArgumentException.class, () -> SwisUri.Parse("swis://host1/System.Subscription/Id"));
	}
}
