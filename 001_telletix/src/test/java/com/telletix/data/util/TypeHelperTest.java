/*
 * Pins the mapping between .NET type names and Java classes in both directions, and the conversion
 * of URI key text into property types, with ArgumentException for text that can't be converted.
 */
package com.telletix.data.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telletix.data.ArgumentException;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TypeHelperTest {

	@Test
	void mapsDotNetTypeNamesBothWays() {
		assertEquals(Integer.class, TypeHelper.getDataType("System.Int32"));
		assertEquals(String[].class, TypeHelper.getDataType("System.String[]"));
		// An unknown name falls back to Object rather than failing.
		assertEquals(Object.class, TypeHelper.getDataType("No.Such.Type"));
		// Primitive classes and array classes are both mapped, arrays keeping the "[]" suffix.
		assertEquals("System.Int64", TypeUtils.getDotNetType(long.class));
		assertEquals("System.Guid[]", TypeUtils.getDotNetType(UUID[].class));
	}

	@Test
	void convertsUriKeyTextToPropertyTypes() {
		UUID id = UUID.randomUUID();
		assertEquals(id, TypeHelper.changeType(id.toString(), UUID.class));
		assertEquals(12L, TypeHelper.changeType("12", Long.class));
		assertEquals(Boolean.TRUE, TypeHelper.changeType("true", Boolean.class));
		// Text with no zone is read as a UTC date-time.
		assertEquals(ZonedDateTime.of(2026, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC),
			TypeHelper.changeType("2026-01-02 03:04:05", ZonedDateTime.class));
		assertThrows(ArgumentException.class, () -> TypeHelper.changeType("twelve", Integer.class));
	}
}
