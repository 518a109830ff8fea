package com.telletix.data.entity.mapping;

import java.util.List;

/**
 * Maps an entity to storage entities.
 */
public interface IEntityTypeMapping {
	List<IMappingPartition> getPartitions();
}
