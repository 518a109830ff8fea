package com.telletix.data.entity.schemamodel;

/**
 * Maps a primary key property of a relationship's source to a foreign key property of its target.
 */
public interface IPrimaryKeyMappingElement {
	IPropertyReference getPrimaryKey();

	IPropertyReference getForeignKey();
}
