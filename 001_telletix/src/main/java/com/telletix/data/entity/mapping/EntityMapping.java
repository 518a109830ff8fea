package com.telletix.data.entity.mapping;

import com.telletix.data.entity.schemamodel.IStorageElement;
import com.telletix.data.entity.schemamodel.SchemaElementLookup;

import java.util.Collections;
import java.util.List;

/**
 * The mapping of an entity to one storage entity: one partition of one fragment.
 */
public class EntityMapping implements IEntityTypeMapping, IMappingPartition, IMappingFragment {

	private final IStorageElement storage;
	private final SchemaElementLookup<PropertyMapping> mappings = new SchemaElementLookup<PropertyMapping>();

	public EntityMapping(IStorageElement storage) {
		this.storage = storage;
	}

	/** Maps the property to the column, through the transform function if not null. */
	public void add(String property, String column, String transform) {
		mappings.add(property, new PropertyMapping(property, column, transform));
	}

	@Override
	public List<IMappingPartition> getPartitions() {
		return Collections.<IMappingPartition>singletonList(this);
	}

	@Override
	public Iterable<IMappingFragment> getMappingFragments() {
		return Collections.<IMappingFragment>singletonList(this);
	}

	@Override
	public IStorageElement getStorageEntityType() {
		return storage;
	}

	@Override
	public SchemaElementLookup<PropertyMapping> getMappings() {
		return mappings;
	}
}
