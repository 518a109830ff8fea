/*
 * Base of storage entity scans: a subclass iterates the rows, and this class keeps the tuple
 * factory, the referenced properties in order and the column metadata derived from them. Column i
 * of each row must hold the value of referenced property i, because the metadata describes the
 * columns in that order.
 */
package com.telletix.data.addons;

import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.FieldMetadata;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.util.IterableUtils;
import com.telletix.data.util.TypeInformation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Scan operator of a storage entity: yields one row per instance with the referenced columns, in order.
 */
public abstract class TableScan implements Iterable<IToople> {

	private final IToopleFactory toopleFactory;
	private final List<IProperty> referencedProperties;
	private final FieldMetadata[] fieldMetadata;

	protected TableScan(IToopleFactory toopleFactory, IProperty[] referencedProperties) {
		this.toopleFactory = toopleFactory;
		// Arrays.asList is a view over the caller's array, so later changes to that array show
		// through this read-only list.
		this.referencedProperties = Collections.unmodifiableList(Arrays.asList(referencedProperties));
		this.fieldMetadata = new FieldMetadata[referencedProperties.length];
		for (int i = 0; i < referencedProperties.length; i++) {
			IProperty property = referencedProperties[i];
			// The ordinal is the array position, e.g. the third referenced property describes
			// column 2 of every row.
			fieldMetadata[i] = new FieldMetadata(property.getName(), i, new TypeInformation(property.getTypeName()), null);
		}
	}

	protected TableScan(IToopleFactory toopleFactory, Iterable<IProperty> referencedProperties) {
		// The Iterable is copied to an array so both constructors build the same list and
		// metadata.
		this(toopleFactory, IterableUtils.toArray(referencedProperties, IProperty.class));
	}

	public IToopleFactory getToopleFactory() {
		return toopleFactory;
	}

	public List<IProperty> getReferencedProperties() {
		return referencedProperties;
	}

	public FieldMetadata[] getFieldMetadata() {
		// Hands out the internal array itself, so callers must not modify it.
		return fieldMetadata;
	}
}
