package com.telletix.data.entity.schemamodel;

/**
 * A storage entity of a provider: declared in a schema file, or made for an entity that maps to its own.
 */
public class StorageElement implements IStorageElement {

	private final String identity;
	private final String providerName;
	String definingQuery;
	final SchemaElementLookup<IProperty> properties = new SchemaElementLookup<IProperty>();

	StorageElement(String identity, String providerName) {
		this.identity = identity;
		this.providerName = providerName;
	}

	@Override
	public String getIdentity() {
		return identity;
	}

	@Override
	public String getProviderName() {
		return providerName;
	}

	@Override
	public String getDefiningQuery() {
		return definingQuery;
	}

	@Override
	public ISchemaElementLookup<IProperty> getProperties() {
		return properties;
	}
}
