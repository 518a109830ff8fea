package com.telletix.data.entity.schemamodel;

/**
 * A primary key property of a relationship's source and the foreign key property of its target.
 */
public class PrimaryKeyMapping implements IPrimaryKeyMappingElement {

	final String primaryName;
	final String foreignName;
	Property primaryKey;
	Property foreignKey;

	PrimaryKeyMapping(String primaryName, String foreignName) {
		this.primaryName = primaryName;
		this.foreignName = foreignName;
	}

	@Override
	public IPropertyReference getPrimaryKey() {
		return primaryKey;
	}

	@Override
	public IPropertyReference getForeignKey() {
		return foreignKey;
	}
}
