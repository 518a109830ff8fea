/*
 * A Spring service exposing the System.SystemIdentifier entity. The initialize and start hooks do
 * nothing; dependencies are instead resolved on the first createRelation call by initializeLazily.
 * That method registers one scan factory under the entity name in a ScanOpFactoryCache.
 * createRelation then asks the cache for a scan operator for the referenced entity. Schema lookup
 * and type translation throw.
 */
package com.telletix.informationservice.system;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.NotImplementedException;
import com.telletix.data.addons.DataProvider;
import com.telletix.data.addons.ScanOpFactoryCache;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.ISchemaElementLookup;
import com.telletix.data.entity.schemamodel.ISettingElement;
import com.telletix.data.query.IDataProviderCatalog;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.data.util.IterableUtils;
import com.telletix.data.util.TypeInformation;

import org.springframework.stereotype.Service;

/**
 * Implements system info
 */
@Service("systemProvider")
public class SystemProvider extends DataProvider {

	private IToopleFactory toopleFactory;
	private ScanOpFactoryCache scanOpfactory;
	private boolean initialized = false;

	@Override
	protected void initializeInternal(ISchemaElementLookup<? extends ISettingElement> parameters) {
		
	}

	@Override
	protected void startInternal(){

	}

	@Override
    public Iterable<IProperty> getEntityColumns(String entityName) {
		throw new UnsupportedOperationException("SystemProvider does not support dynamic schema generation");
	}

	/**
	 * Being synchronized, with the flag checked first, setup runs once even when first queries
	 * arrive concurrently. The flag is set last, so an exception partway through leaves it false
	 * and the next call retries.
	 */
	private synchronized void initializeLazily(){
		if (initialized)
			return;
		
		this.toopleFactory = getServiceHost().getServiceType(IToopleFactory.class);
		this.scanOpfactory = new ScanOpFactoryCache();

		final IDataProviderCatalog dataProviderCatalog = getServiceHost().getServiceType(IDataProviderCatalog.class);
		
		// SystemIdentifierScanFactory reads the catalog in its constructor, so identifiers reflect
		// the providers present at the first query.
		scanOpfactory.getScanOpFactories().put("System.SystemIdentifier", new SystemIdentifierScanFactory(dataProviderCatalog));

		initialized = true;		
	}
	
    @Override
    public Iterable<IToople> createRelation(IStorageEntityReference entityReference, Iterable<IProperty> columns) {
		if (entityReference == null)
			throw new ArgumentNullException("entityReference");

		initializeLazily();
		
		// The cache takes columns as an array, so the iterable is converted first.
		return scanOpfactory.makeScanOperator(toopleFactory, entityReference, IterableUtils.toArray(columns,IProperty.class));
    }
    
	@Override
	public TypeInformation translateType(String typeLiteralOrAtomId) {
		throw new NotImplementedException();
	}
}
