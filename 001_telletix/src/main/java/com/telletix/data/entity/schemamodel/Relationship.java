package com.telletix.data.entity.schemamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A relationship from the primary-key side (source) to the foreign-key side (target).
 */
public class Relationship implements IRelationship {

	/** Base type that makes the target hosted by the source. */
	static final String Hosting = "System.Hosting";
	static final String Reference = "System.Reference";

	final String identity;
	String baseTypeName;
	String displayName;
	String description;
	final RelationshipEnd source = new RelationshipEnd();
	final RelationshipEnd target = new RelationshipEnd();
	final List<IMetadata> metadata = new ArrayList<IMetadata>();

	Relationship(String identity) {
		this.identity = identity;
	}

	@Override
	public String getIdentity() {
		return identity;
	}

	/** The qualified name, as the relationship's metadata rows name it. */
	@Override
	public String getName() {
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
	public String getBaseTypeName() {
		return baseTypeName;
	}

	@Override
	public IRelationshipEnd getSource() {
		return source;
	}

	@Override
	public IRelationshipEnd getTarget() {
		return target;
	}

	@Override
	public Iterable<IMetadata> getMetadata() {
		return metadata;
	}
}
