package com.telletix.data.entity.schemamodel;

import com.telletix.data.util.TypeInformation;

/**
 * A reference to a property, as a key, a key mapping or a query column uses it.
 */
public interface IPropertyReference {
	IProperty getProperty();

	String getName();

	/** The name under which the value is returned. */
	String getOutputName();

	TypeInformation getType();
}
