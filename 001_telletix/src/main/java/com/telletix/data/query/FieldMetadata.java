package com.telletix.data.query;

import com.telletix.data.XmlPath;
import com.telletix.data.util.TypeInformation;

/**
 * Name, position, type and XML path of a field of a result.
 */
public class FieldMetadata {

	private final String name;
	private final int ordinal;
	private final TypeInformation fieldType;
	private final XmlPath xmlPath;

	public FieldMetadata(String name, int ordinal, TypeInformation fieldType, XmlPath xmlPath) {
		this.name = name;
		this.ordinal = ordinal;
		this.fieldType = fieldType;
		this.xmlPath = xmlPath;
	}

	public String getName() {
		return name;
	}

	/** Position of the field in the row, -1 for a field that is not returned. */
	public int getOrdinal() {
		return ordinal;
	}

	public TypeInformation getFieldType() {
		return fieldType;
	}

	public XmlPath getXmlPath() {
		return xmlPath;
	}
}
