/*
 * Serves as the base for the factories MetadataProvider registers: it keeps the list of schema
 * elements a metadata table covers, and each subclass's makeScanOp builds a scan operator over
 * that list.
 */
package com.telletix.informationservice.providers.metadata;

import com.telletix.data.addons.ScanOpFactoryBase;
import com.telletix.data.addons.TableScan;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.IToopleFactory;

import java.util.List;

public abstract class MetadataScanFactory<TScanOp extends MetadataScanOp<TEntity>, TEntity> extends ScanOpFactoryBase {
    protected List<TEntity> entities;

    /**
     * A null list is rejected. The list is kept by reference, not copied.
     */
    public MetadataScanFactory(List<TEntity> entities) {
        if (entities == null) {
            throw new IllegalArgumentException("entities");
        } else {
            this.entities = entities;
        }
    }

    public abstract TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] columns);
}
