/*
 * Round-trips a PropertyBag through Serializer.XMLSerializer and expects an equal bag back. The
 * bag holds text that needs XML escaping, numbers of several widths, a boolean, UUID, Date,
 * ZonedDateTime, a null value and a nested bag.
 */
package com.telletix.informationservice.changebroker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telletix.data.addons.PropertyBag;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SerializerTest {

	@Test
	void propertyBagComesBackEqualWithItsTypes() {
		PropertyBag nested = new PropertyBag();
		nested.put("Name", "inner");
		PropertyBag bag = new PropertyBag();
		// Holds <, >, & and double quotes, which the XML form must escape and restore.
		bag.put("IndicationID", "a<b>&\"c\"");
		// Long, Integer and Double must come back as the same boxed types, since for example
		// Long.equals of an Integer is false.
		bag.put("IndicationSequence", 42L);
		bag.put("Count", 7);
		bag.put("Ratio", 0.5d);
		bag.put("Enabled", true);
		bag.put("Id", UUID.randomUUID());
		bag.put("Created", new Date(1_700_000_000_123L));
		bag.put("IndicationTime", ZonedDateTime.of(2026, 12, 10, 22, 39, 29, 123_000_000, ZoneOffset.UTC));
		// The key must survive with a null value.
		bag.put("Missing", null);
		bag.put("Nested", nested);

		String xml = Serializer.XMLSerializer.objectToXml(PropertyBag.class, bag);
		PropertyBag back = Serializer.XMLSerializer.xmlToObject(PropertyBag.class, xml);

		assertEquals(bag, back);
	}
}
