package com.telletix.data.addons;

import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.IToopleFactory;

/**
 * Makes the scan operator of one storage entity.
 */
public abstract class ScanOpFactoryBase {
	public abstract TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] referencedProperties);
}
