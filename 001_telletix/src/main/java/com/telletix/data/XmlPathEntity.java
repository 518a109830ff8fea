/*
 * Entity segment of an XmlPath, which adds the entity type and a dynamic flag to the name kept by
 * XmlPathSegment.
 */
package com.telletix.data;

/**
 * Entity segment of an XML path.
 */
public class XmlPathEntity extends XmlPathSegment {

	private final String entityType;
	private final boolean isDynamic;

	public XmlPathEntity(String name, String entityType, boolean isDynamic) {
		// The element type is fixed here, so callers cannot build an entity segment of another
		// kind.
		super(ElementType.Entity, name);
		this.entityType = entityType;
		this.isDynamic = isDynamic;
	}

	public String getEntityType() {
		return entityType;
	}

	public boolean isDynamic() {
		return isDynamic;
	}
}
