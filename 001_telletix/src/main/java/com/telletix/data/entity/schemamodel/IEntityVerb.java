package com.telletix.data.entity.schemamodel;

/**
 * A verb of an entity, served by the method of a code-behind bean.
 */
public interface IEntityVerb {
	String getName();

	String getMethodName();

	/** Name of the bean that serves the verb. */
	String getCodeBehind();

	IEntityType getParent();

	String getDescription();

	String getDisplayName();
}
