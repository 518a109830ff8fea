package com.telletix.data.entity.mapping;

/**
 * A partition of an entity mapping.
 */
public interface IMappingPartition {
	Iterable<IMappingFragment> getMappingFragments();
}
