package com.telletix.data.entity.mapping;

import com.telletix.data.entity.schemamodel.ISchemaElementLookup;
import com.telletix.data.entity.schemamodel.IStorageElement;

/**
 * Maps properties of an entity to columns of one storage entity.
 */
public interface IMappingFragment {
	IStorageElement getStorageEntityType();

	/** Property mappings by property name. */
	ISchemaElementLookup<? extends IPropertyMapping> getMappings();
}
