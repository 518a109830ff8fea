package com.telletix.data.entity.schemamodel;

/**
 * An entity type of the schema.
 */
public interface IEntityType extends ISchemaType {
	/** Short name, e.g. Subscription. */
	String getName();

	/** Fully qualified name, e.g. System.Subscription. */
	String getFullName();

	String getDescription();

	String getDisplayName();

	String getDisplayNamePlural();

	Iterable<String> getAliases();

	IEntityType getBaseType();

	boolean isAbstract();

	boolean isDynamic();

	boolean isFederated();

	/** True for entities injected by the service rather than declared in a schema file. */
	boolean isInjected();

	/** The properties declared on this entity, navigation properties included. */
	ISchemaElementLookup<IProperty> getProperties();

	/** The properties of this entity; with includeInherited those of its base types as {@link IInheritedProperty}. */
	IProperty[] getProperties(boolean includeInherited);

	IProperty getProperty(String name, boolean includeInherited);

	/** The key properties declared on this entity. */
	Iterable<IProperty> getKeys();

	/** The key properties of this entity and its base types. */
	Iterable<IPropertyReference> getAllKeys();

	/** The System.Hosting relationship whose target this entity is, or null. */
	IRelationship getHostRelationship();

	IEntityVerb getVerb(String name, boolean includeInherited);

	IEntityVerb[] getVerbs(boolean includeInherited);

	Iterable<IMetadata> getMetadata();
}
