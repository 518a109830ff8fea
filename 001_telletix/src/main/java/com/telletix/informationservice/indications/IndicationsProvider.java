/*
 * A Spring service data provider whose only working operation is createRelation. That call returns
 * an IndicationsScanOp yielding no rows, whatever entity reference it is given. Initialization
 * does nothing, column lookup throws InvalidOperationException and type translation throws
 * NotImplementedException.
 */
package com.telletix.informationservice.indications;

import com.telletix.data.InvalidOperationException;
import com.telletix.data.NotImplementedException;
import com.telletix.data.addons.DataProvider;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.ISchemaElementLookup;
import com.telletix.data.entity.schemamodel.ISettingElement;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.data.util.TypeInformation;

import org.springframework.stereotype.Service;

/**
 * Data provider for indications
 */
@Service("indicationsProvder")
public class IndicationsProvider extends DataProvider {

    @Override
    protected void initializeInternal(ISchemaElementLookup<? extends ISettingElement> params) {
        
    }

    @Override
	public Iterable<IProperty> getEntityColumns(String entityName) {
    	throw new InvalidOperationException("Metadata provider does not support dynamic schema generation");
    }

    @Override
    public Iterable<IToople> createRelation(IStorageEntityReference relationReference, Iterable<IProperty> columns) {
        // The relation reference is ignored. The tuple factory is looked up from the service host
        // on every call rather than cached.
        return new IndicationsScanOp(getServiceHost().getServiceType(IToopleFactory.class), columns);
    }

	@Override
	public TypeInformation translateType(String typeLiteralOrAtomId) {
		throw new NotImplementedException();
	}
	
}
