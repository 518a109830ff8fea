package com.telletix.data.entity.schemamodel;

import com.telletix.data.entity.mapping.IEntityTypeMapping;

/**
 * The entities, relationships, providers, storage entities and mappings of an endpoint.
 */
public interface ISchema {
	IEntityType getEntity(String name);

	Iterable<IEntityType> getEntities();

	ISchemaElementLookup<IRelationship> getRelationships();

	Iterable<IProviderElement> getProviders();

	IStorageElement getStorageEntity(String name);

	IEntityTypeMapping getEntityMapping(String entityName);
}
