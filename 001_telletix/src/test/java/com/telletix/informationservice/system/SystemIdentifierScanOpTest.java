/*
 * Checks that SystemIdentifierScanOp fills each column of a row by the column's name, giving
 * DBNull.Value to a column it does not recognize.
 */
package com.telletix.informationservice.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IToople;
import com.telletix.data.query.ToopleFactory;

import java.util.List;

import org.junit.jupiter.api.Test;

class SystemIdentifierScanOpTest {

	@Test
	void aColumnOtherThanIdentifierAndIsLocalIsNull() {
		IProperty[] columns = { column("Identifier"), column("Extra"), column("IsLocal") };
		IToople row = new SystemIdentifierScanOp(new ToopleFactory(), columns, List.of(new SystemIdentifier("host", true)))
			.iterator().next();
		// The Identifier, Extra, IsLocal order yields "host", DBNull.Value, true, so values follow
		// the positions in the column array.
		assertEquals(List.of("host", DBNull.Value, true), List.of(row.get(0), row.get(1), row.get(2)));
	}

	/**
	 * The mock answers only getName and getTypeName, the two calls the scan is given here.
	 */
	private static IProperty column(String name) {
		IProperty column = mock(IProperty.class);
		when(column.getName()).thenReturn(name);
		when(column.getTypeName()).thenReturn("System.String");
		return column;
	}
}
