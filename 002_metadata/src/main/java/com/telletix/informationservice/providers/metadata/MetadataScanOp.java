/*
 * Serves as the common base for the metadata scan operators: it holds the non-null source
 * collection to walk and one output tuple, shaped by the inherited field metadata, that the
 * subclasses' iterators refill for each row.
 */
package com.telletix.informationservice.providers.metadata;

import com.telletix.data.addons.TableScan;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.query.ToopleFactory;

import java.util.List;

public abstract class MetadataScanOp<T> extends TableScan {
    protected final Iterable<T> coll;
    protected final IToople tuple;

    public MetadataScanOp(IToopleFactory toopleFactory, IProperty[] referencedProperties, List<T> coll) {
        super(toopleFactory, referencedProperties);
        if (coll == null) {
            throw new IllegalArgumentException("coll");
        } else {
            this.coll = coll;
            // Built once per operator, so every row an iterator yields is this same object holding
            // new values.
            this.tuple = ToopleFactory.makeToople(this.getFieldMetadata());
        }
    }
}
