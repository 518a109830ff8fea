/*
 * Holds a schema's entities, relationships, providers, storages and entity mappings in
 * case-insensitive lookups keyed by name. The loader fills them, and the factory then changes them
 * in place, removing elements that fail to resolve and adding storages, mappings and navigation
 * properties. Problems from both stages collect in one error list.
 */
package com.telletix.data.entity.schemamodel;

import com.telletix.data.entity.SchemaError;
import com.telletix.data.entity.mapping.IEntityTypeMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The schema that the loader reads and the factory resolves in place, with the problems both found.
 */
public class Schema implements ISchema {

	final SchemaElementLookup<EntityType> entities = new SchemaElementLookup<EntityType>();
	final SchemaElementLookup<IRelationship> relationships = new SchemaElementLookup<IRelationship>();
	final SchemaElementLookup<ProviderElement> providers = new SchemaElementLookup<ProviderElement>();
	final SchemaElementLookup<StorageElement> storages = new SchemaElementLookup<StorageElement>();
	final SchemaElementLookup<IEntityTypeMapping> mappings = new SchemaElementLookup<IEntityTypeMapping>();
	final List<SchemaError> errors = new ArrayList<SchemaError>();

	/**
	 * Records a message with Error severity, built by String.format; the factory adds its warnings
	 * to the list directly.
	 */
	void error(String format, Object... args) {
		errors.add(new SchemaError(SchemaError.Severity.Error, String.format(format, args)));
	}

	@Override
	public IEntityType getEntity(String name) {
		return entities.get(name);
	}

	@Override
	public Iterable<IEntityType> getEntities() {
		// Entities and providers are exposed only as read-only collections, so callers cannot add
		// to them.
		return Collections.<IEntityType>unmodifiableCollection(entities.values());
	}

	@Override
	public ISchemaElementLookup<IRelationship> getRelationships() {
		return relationships;
	}

	@Override
	public Iterable<IProviderElement> getProviders() {
		return Collections.<IProviderElement>unmodifiableCollection(providers.values());
	}

	@Override
	public IStorageElement getStorageEntity(String name) {
		return storages.get(name);
	}

	@Override
	public IEntityTypeMapping getEntityMapping(String entityName) {
		return mappings.get(entityName);
	}
}
