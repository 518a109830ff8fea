/*
 * Registry of scan operator factories keyed by storage entity name, which routes a request for a
 * storage entity to the factory registered under that name. Callers fill the live map from
 * getScanOpFactories and then ask makeScanOperator for operators.
 */
package com.telletix.data.addons;

import com.telletix.data.ArgumentException;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.swql.IStorageEntityReference;

import java.util.Map;
import java.util.TreeMap;

/**
 * The scan operator factories of a provider, by storage entity name.
 */
public class ScanOpFactoryCache {

	/**
	 * Keys compare case-insensitively, so a factory put under "A.B" is found for "a.b".
	 */
	private final Map<String, ScanOpFactoryBase> scanOpFactories =
		new TreeMap<String, ScanOpFactoryBase>(String.CASE_INSENSITIVE_ORDER);

	public Map<String, ScanOpFactoryBase> getScanOpFactories() {
		return scanOpFactories;
	}

	public TableScan makeScanOperator(IToopleFactory toopleFactory, IStorageEntityReference entityReference,
			IProperty[] referencedProperties) {
		// A name with no registered factory fails with ArgumentException instead of yielding null.
		ScanOpFactoryBase factory = scanOpFactories.get(entityReference.getIdentity());
		if (factory == null)
			throw new ArgumentException(String.format("Storage entity %s is not served by this provider.",
				entityReference.getIdentity()));
		return factory.makeScanOp(toopleFactory, referencedProperties);
	}
}
