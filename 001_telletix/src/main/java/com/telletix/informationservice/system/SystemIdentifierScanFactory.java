/*
 * Builds, once in the constructor, a list of the distinct system identifiers found across the
 * catalog's data providers, each paired with its provider's local flag. It hands that same list to
 * every scan operator it makes. Providers added to the catalog later never appear.
 */
package com.telletix.informationservice.system;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.addons.DataProviderInfo;
import com.telletix.data.addons.ScanOpFactoryBase;
import com.telletix.data.addons.TableScan;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.IDataProvider;
import com.telletix.data.query.IDataProviderCatalog;
import com.telletix.data.query.IToopleFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Contains implementation for System.SystemIdentifier entity
 */
public class SystemIdentifierScanFactory
	extends ScanOpFactoryBase {

	private final List<SystemIdentifier> identifiers;


	public SystemIdentifierScanFactory(IDataProviderCatalog dataProviderCatalog){
		if (dataProviderCatalog == null)
			throw new ArgumentNullException("dataProviderCatalog");

		this.identifiers = new ArrayList<SystemIdentifier>();
		// Case-insensitive ordering drops identifiers that differ only in case, and the first
		// provider seen wins. Example: "ABC" local, then "abc" remote, yields one entry "ABC" with
		// isLocal true.
		Set<String> seen = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		
		for (IDataProvider dataProvider : dataProviderCatalog.getDataProviders()){
			DataProviderInfo dataProviderInfo = dataProvider.getProviderInfo();
			if (seen.contains(dataProviderInfo.getSystemIdentifier()))
				continue;

			SystemIdentifier identifier = new SystemIdentifier(
					dataProviderInfo.getSystemIdentifier(),
					dataProviderInfo.isLocal());
			
			this.identifiers.add(identifier);
			seen.add(dataProviderInfo.getSystemIdentifier());			
		}
	}

	@Override
	public TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] referencedProperties) {
		// The list instance is shared by every scan operator made here, not copied.
		return new SystemIdentifierScanOp(toopleFactory, referencedProperties, this.identifiers);
	}
}
