/*
 * A verb of an entity, naming the method and the code-behind bean that serve it. The copy
 * constructor lets an inheriting entity re-parent a base verb while keeping its name, method,
 * bean, display name and description.
 */
package com.telletix.data.entity.schemamodel;

/**
 * A verb of an entity; an inherited verb names the inheriting entity as its parent.
 */
public class EntityVerb implements IEntityVerb {

	final String name;
	final String methodName;
	final String codeBehind;
	/**
	 * The entity the verb is reached through, which for an inherited copy is the inheriting entity
	 * rather than the declaring one.
	 */
	final IEntityType parent;
	String displayName;
	String description;

	EntityVerb(String name, String methodName, String codeBehind, IEntityType parent) {
		this.name = name;
		this.methodName = methodName;
		this.codeBehind = codeBehind;
		this.parent = parent;
	}

	EntityVerb(EntityVerb verb, IEntityType parent) {
		this(verb.name, verb.methodName, verb.codeBehind, parent);
		// Display name and description are not constructor arguments, so they are copied
		// separately.
		displayName = verb.displayName;
		description = verb.description;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getMethodName() {
		return methodName;
	}

	@Override
	public String getCodeBehind() {
		return codeBehind;
	}

	@Override
	public IEntityType getParent() {
		return parent;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}
}
