/*
 * Resolves a loaded schema in place, pass by pass, each seeing only what earlier passes kept:
 * providers lacking a data provider go, then storages whose provider is gone, then entities whose
 * base chain fails; survivors are mapped to storage columns, and last, relationships are linked.
 * Every removal and problem lands in the schema's errors, which the result exposes with the same
 * schema.
 */
package com.telletix.data.entity.schemamodel;

import com.telletix.data.entity.EntitySchemaLoadException;
import com.telletix.data.entity.SchemaError;
import com.telletix.data.entity.mapping.EntityMapping;
import com.telletix.data.query.IDataProviderFactory;
import com.telletix.data.util.TypeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Resolves names of a loaded schema and reports the problems found as {@link com.telletix.data.entity.SchemaError}s.
 * An element whose names do not resolve is left out, or for an entity's storage left unmapped, and the rest resolves.
 */
public class SchemaFactory implements ISchemaFactory {

	@Override
	public ISchemaResolveResult resolve(ISchema loadedSchema, IDataProviderFactory dataProviderFactory) {
		// Only a Schema, as SchemaLoader builds it, can be resolved; anything else throws
		// ClassCastException.
		final Schema schema = (Schema) loadedSchema;
		// Passes that drop elements walk a copy, since drop removes from the lookup being
		// iterated.
		for (ProviderElement provider : new ArrayList<ProviderElement>(schema.providers.values())) {
			if (dataProviderFactory.getDataProvider(provider.getTypeName()) == null)
				drop(schema, schema.providers, provider.getName(), "Provider %s: no data provider %s",
					provider.getName(), provider.getTypeName());
		}
		// Runs after the provider pass, so storages of a just-removed provider go too.
		for (StorageElement storage : new ArrayList<StorageElement>(schema.storages.values())) {
			if (!schema.providers.containsKey(storage.getProviderName()))
				drop(schema, schema.storages, storage.getIdentity(), "Storage %s: provider %s not found",
					storage.getIdentity(), storage.getProviderName());
		}
		for (EntityType entity : new ArrayList<EntityType>(schema.entities.values()))
			resolveBaseType(schema, entity, new HashSet<EntityType>());
		// Mapping needs linked base chains; it removes no entity, so the lookup is walked
		// directly.
		for (EntityType entity : schema.entities)
			map(schema, entity);
		// Relationships come after mapping, so their injected navigation properties never get
		// columns.
		for (IRelationship relationship : new ArrayList<IRelationship>(schema.relationships.values())) {
			String problem = resolve(schema, (Relationship) relationship);
			if (problem != null)
				drop(schema, schema.relationships, relationship.getIdentity(), "Relationship %s: %s",
					relationship.getIdentity(), problem);
		}
		if (schema.entities.size() == 0)
			throw new EntitySchemaLoadException("No entity could be loaded: " + schema.errors);

		return new ISchemaResolveResult() {
			@Override
			public ISchema getSchema() {
				return schema;
			}

			@Override
			public Iterable<SchemaError> getErrors() {
				return schema.errors;
			}

			@Override
			public Map<String, ISchemaProvider> getProviders() {
				return Collections.emptyMap();
			}
		};
	}

	/** Removes the element and reports it, unless it is gone already. */
	private static void drop(Schema schema, SchemaElementLookup<?> lookup, String name, String format, Object... args) {
		// Reporting only an actual removal keeps an entity dropped twice, as in a base-type cycle,
		// from being reported twice.
		if (lookup.remove(name) != null)
			schema.error(format, args);
	}

	/** Links the entity to its base type, whose own base types are linked first; drops the entity when that fails. */
	private static boolean resolveBaseType(Schema schema, EntityType entity, Set<EntityType> path) {
		if (entity.baseTypeName == null || entity.baseType != null)
			return true;
		EntityType baseType = schema.entities.get(entity.baseTypeName);
		// path.add fails on a repeat within one chain: for A based on B and B on A, A and B are
		// added, A repeats, so A is dropped, then B.
		if (baseType != null && path.add(entity) && resolveBaseType(schema, baseType, path)) {
			entity.baseType = baseType;
			return true;
		}
		// A missing, circular or dropped base removes the entity, so every kept entity has a fully
		// linked chain.
		drop(schema, schema.entities, entity.getIdentity(), "Entity %s: base type %s not found or circular",
			entity.getIdentity(), entity.baseTypeName);
		return false;
	}

	/**
	 * Maps the entity's own and inherited properties to the columns of its storage entity: the one it names, or else
	 * one of its own identity on its provider. An entity with neither stays unmapped.
	 */
	private static void map(Schema schema, EntityType entity) {
		for (IProperty property : entity.properties) {
			// Only a warning: a type that TypeHelper maps to Object, other than System.Object, is
			// still mapped.
			if (TypeHelper.getDataType(property.getTypeName()) == Object.class && !"System.Object".equals(property.getTypeName()))
				schema.errors.add(new SchemaError(SchemaError.Severity.Warning, String.format(
					"Entity %s: property %s has unknown type %s", entity.getIdentity(), property.getName(), property.getTypeName())));
		}
		boolean own = entity.storageName == null;
		StorageElement storage = schema.storages.get(entity.storageName);
		if (own) {
			// No storage and no provider leaves the entity unmapped without error.
			if (entity.providerName == null)
				return;
			if (!schema.providers.containsKey(entity.providerName)) {
				schema.error("Entity %s: provider %s not found", entity.getIdentity(), entity.providerName);
				return;
			}
			storage = new StorageElement(entity.getIdentity(), entity.providerName);
		} else if (storage == null) {
			schema.error("Entity %s: storage %s not found", entity.getIdentity(), entity.storageName);
			return;
		}
		EntityMapping mapping = new EntityMapping(storage);
		// The entity comes before its bases, so its own property shadows a base property of the
		// same name.
		for (EntityType type = entity; type != null; type = type.baseType) {
			for (IProperty declared : type.properties) {
				Property property = (Property) declared;
				String column = property.column != null ? property.column : property.name;
				if (mapping.getMappings().containsKey(property.name))
					continue;
				if (own)
					storage.properties.add(column, new Property(column, property.typeName, storage));
				else if (!storage.properties.containsKey(column)) {
					// One missing column leaves the whole entity unmapped.
					schema.error("Entity %s: column %s not found in storage %s", entity.getIdentity(), column, storage.getIdentity());
					return;
				}
				mapping.add(property.name, column, property.transform);
			}
		}
		// The own storage is registered only when complete; a storage already holding the entity's
		// identity leaves the entity unmapped.
		if (own && !schema.storages.add(storage.getIdentity(), storage)) {
			schema.error("Entity %s: storage %s is declared already", entity.getIdentity(), storage.getIdentity());
			return;
		}
		schema.mappings.add(entity.getIdentity(), mapping);
	}

	/** Links the relationship's ends and keys and injects its navigation properties; the problem found, or null. */
	private static String resolve(Schema schema, Relationship relationship) {
		RelationshipEnd source = relationship.source;
		RelationshipEnd target = relationship.target;
		EntityType sourceType = schema.entities.get(source.entityName);
		EntityType targetType = schema.entities.get(target.entityName);
		if (sourceType == null || targetType == null)
			return "entity " + (sourceType == null ? source.entityName : target.entityName) + " not found";
		String baseType = relationship.baseTypeName;
		boolean hosting = Relationship.Hosting.equals(baseType);
		// A missing base type counts as a reference; any name other than the two known ones is
		// rejected.
		if (!hosting && baseType != null && !Relationship.Reference.equals(baseType))
			return "unknown base type " + baseType;
		// A target entity may have only one hosting relationship; the first to resolve keeps it
		// and later ones are dropped.
		if (hosting && targetType.hostRelationship != null)
			return targetType.getIdentity() + " is hosted already";
		if (source.keys.size() == 0)
			return "no key";
		for (PrimaryKeyMapping key : source.keys) {
			key.primaryKey = declared(sourceType, key.primaryName);
			key.foreignKey = declared(targetType, key.foreignName);
			// Keys may be inherited but may not be navigation properties, which earlier
			// relationships may have injected.
			if (key.primaryKey == null || key.primaryKey.injected || key.foreignKey == null || key.foreignKey.injected)
				return "key " + key.primaryName + " -> " + key.foreignName + " not found";
		}
		// Navigation names must be new on their entity and its bases, compared case-insensitively.
		if (source.propertyName != null && declared(sourceType, source.propertyName) != null)
			return "property " + source.propertyName + " exists already";
		if (target.propertyName != null && declared(targetType, target.propertyName) != null)
			return "property " + target.propertyName + " exists already";

		// Only after every check passes are the entities changed, so a rejected relationship
		// leaves them untouched.
		source.entityType = sourceType;
		target.entityType = targetType;
		if (source.propertyName != null)
			sourceType.properties.add(source.propertyName, new NavigationProperty(source, targetType, relationship, true));
		if (target.propertyName != null)
			targetType.properties.add(target.propertyName, new NavigationProperty(target, sourceType, relationship, false));
		if (hosting)
			targetType.hostRelationship = relationship;
		return null;
	}

	/** The property declared on the entity or one of its base types, or null. */
	private static Property declared(EntityType entity, String name) {
		// Walks from the entity up through its bases, returning the nearest declaration.
		for (EntityType type = entity; type != null; type = type.baseType) {
			IProperty property = type.properties.get(name);
			if (property != null)
				return (Property) property;
		}
		return null;
	}
}
