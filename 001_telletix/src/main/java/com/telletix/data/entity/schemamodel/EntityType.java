/*
 * Entity type read from a schema file, whose package-private fields are filled in by schema
 * loading code and then read through IEntityType. Declared properties and verbs sit in their own
 * lookups; the inherited views are built on first use by walking the base type, which does the
 * same for its base. Keys gather in the same way, with the base keys first. The inherited views
 * are cached and never rebuilt, so properties, verbs and baseType must be set before anything asks
 * for them.
 */
package com.telletix.data.entity.schemamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An entity declared in a schema file.
 */
public class EntityType implements IEntityType {

	final String name;
	/**
	 * The identity is namespace plus name, e.g. "System" and "Subscription" give
	 * "System.Subscription", and it also serves as the full name.
	 */
	final String identity;
	String baseTypeName;
	EntityType baseType;
	boolean isAbstract;
	String displayName;
	String displayNamePlural;
	String description;
	/** The provider of the entity's own storage, or the explicit storage it maps to; either may be null. */
	String providerName;
	String storageName;
	final SchemaElementLookup<IProperty> properties = new SchemaElementLookup<IProperty>();
	final SchemaElementLookup<EntityVerb> verbs = new SchemaElementLookup<EntityVerb>();
	final List<IMetadata> metadata = new ArrayList<IMetadata>();
	IRelationship hostRelationship;
	/**
	 * Caches built by allProperties and allVerbs, null until their first use.
	 */
	private SchemaElementLookup<IProperty> allProperties;
	private SchemaElementLookup<EntityVerb> allVerbs;

	EntityType(String namespace, String name) {
		this.name = name;
		this.identity = namespace + "." + name;
	}

	@Override
	public String getIdentity() {
		return identity;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFullName() {
		return identity;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getDisplayNamePlural() {
		return displayNamePlural;
	}

	@Override
	public Iterable<String> getAliases() {
		return Collections.emptyList();
	}

	@Override
	public IEntityType getBaseType() {
		return baseType;
	}

	@Override
	public boolean isAbstract() {
		return isAbstract;
	}

	@Override
	public boolean isDynamic() {
		return false;
	}

	@Override
	public boolean isFederated() {
		return false;
	}

	@Override
	public boolean isInjected() {
		return false;
	}

	@Override
	public ISchemaElementLookup<IProperty> getProperties() {
		return properties;
	}

	@Override
	public IProperty[] getProperties(boolean includeInherited) {
		// Converts to a fresh array on each call.
		return (includeInherited ? allProperties() : properties).values().toArray(new IProperty[0]);
	}

	@Override
	public IProperty getProperty(String name, boolean includeInherited) {
		return (includeInherited ? allProperties() : properties).get(name);
	}

	/** The declared properties, then those of the base types that no declared one hides. */
	private synchronized SchemaElementLookup<IProperty> allProperties() {
		if (allProperties == null) {
			allProperties = new SchemaElementLookup<IProperty>();
			// Declared properties go in first, so a base property with the same name is skipped by
			// the containsKey check below and stays hidden.
			for (IProperty property : properties)
				allProperties.add(property.getName(), property);
			if (baseType != null) {
				for (IProperty property : baseType.getProperties(true)) {
					if (!allProperties.containsKey(property.getName()))
						allProperties.add(property.getName(), new InheritedProperty((Property) (property instanceof IInheritedProperty
							? ((IInheritedProperty) property).getOriginalProperty() : property), this));
				}
			}
		}
		return allProperties;
	}

	@Override
	public Iterable<IProperty> getKeys() {
		List<IProperty> keys = new ArrayList<IProperty>();
		// Only properties declared here are checked; inherited keys come from getAllKeys.
		for (IProperty property : properties) {
			if (property.isKey())
				keys.add(property);
		}
		return keys;
	}

	@Override
	public Iterable<IPropertyReference> getAllKeys() {
		// Each level builds a new list, so the base's keys come first and appending this entity's
		// keys never changes another entity's result.
		List<IPropertyReference> keys = baseType == null ? new ArrayList<IPropertyReference>()
			: (List<IPropertyReference>) baseType.getAllKeys();
		for (IProperty key : getKeys())
			keys.add((Property) key);
		return keys;
	}

	@Override
	public IRelationship getHostRelationship() {
		return hostRelationship;
	}

	@Override
	public IEntityVerb getVerb(String name, boolean includeInherited) {
		return (includeInherited ? allVerbs() : verbs).get(name);
	}

	@Override
	public IEntityVerb[] getVerbs(boolean includeInherited) {
		return (includeInherited ? allVerbs() : verbs).values().toArray(new IEntityVerb[0]);
	}

	/** The declared verbs, then those of the base types, with this entity as their parent. */
	private synchronized SchemaElementLookup<EntityVerb> allVerbs() {
		if (allVerbs == null) {
			allVerbs = new SchemaElementLookup<EntityVerb>();
			for (EntityVerb verb : verbs)
				allVerbs.add(verb.getName(), verb);
			if (baseType != null) {
				// The base's full verb set, its own inherited verbs included, is copied with this
				// entity as parent, so a verb from A seen through C names C.
				for (EntityVerb verb : baseType.allVerbs().values())
					allVerbs.add(verb.getName(), new EntityVerb(verb, this));
			}
		}
		return allVerbs;
	}

	@Override
	public Iterable<IMetadata> getMetadata() {
		return metadata;
	}
}
