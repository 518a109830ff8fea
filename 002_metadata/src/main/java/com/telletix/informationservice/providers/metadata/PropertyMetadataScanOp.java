/*
 * Turns the metadata entries attached to schema properties into rows, one row per entry, with the
 * owning entity, property name, entry key, value and type as the selectable columns. The
 * constructor maps each requested column name to a PropertyID once. The iterator then walks the
 * property list, skips properties the current user has no access to or that carry no metadata, and
 * emits each remaining property's entries in order. Because one property can yield several rows,
 * the iterator keeps the current property, its entry list and an index across calls to calcNext.
 */
package com.telletix.informationservice.providers.metadata;

import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IMetadata;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IAccessControlResolver;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.query.physicalqueryplan.OpIterator;
import com.telletix.data.util.IterableUtils;
import com.telletix.informationservice.providers.metadata.I18N;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class PropertyMetadataScanOp extends MetadataScanOp<IProperty> {
    /**
     * Slot j names what goes into field j of each output row; the constructor fills it in
     * requested-column order.
     */
    private PropertyMetadataScanOp.PropertyID[] propertyIDs;

    public PropertyMetadataScanOp(IToopleFactory toopleFactory, IProperty[] referencedProperties, List<IProperty> coll) {
        super(toopleFactory, referencedProperties, coll);
        this.propertyIDs = new PropertyMetadataScanOp.PropertyID[referencedProperties.length];
        int i = 0;
        for (IProperty referencedProperty : referencedProperties) {
            // Names are compared ignoring case, unlike PropertyScanOp, which matches them exactly.
            if (referencedProperty.getName().equalsIgnoreCase("EntityName")) {
                this.propertyIDs[i] = PropertyMetadataScanOp.PropertyID.EntityName;
            } else if (referencedProperty.getName().equalsIgnoreCase("PropertyName")) {
                this.propertyIDs[i] = PropertyMetadataScanOp.PropertyID.PropertyName;
            } else if (referencedProperty.getName().equalsIgnoreCase("Name")) {
                this.propertyIDs[i] = PropertyMetadataScanOp.PropertyID.Name;
            } else if (referencedProperty.getName().equalsIgnoreCase("Value")) {
                this.propertyIDs[i] = PropertyMetadataScanOp.PropertyID.Value;
            } else if (referencedProperty.getName().equalsIgnoreCase("Type")) {
                this.propertyIDs[i] = PropertyMetadataScanOp.PropertyID.Type;
            }

            ++i;
        }

    }

    public Iterator<IToople> iterator() {
        return new OpIterator(this.tuple) {
            private Iterator<IProperty> childIterator;
            private IAccessControlResolver accessControlResolver;
            // True while the current property still has entries after the one just emitted.
            // calcNext only looks for a new property when this is false, which is why these values
            // are fields and not locals.
            private boolean processingMetaData = false;
            private int metadataIndex = 0;
            private IProperty property = null;
            List<IMetadata> metadataList = null;

            protected void init() {
                // Taken from the query context that is current when iteration starts, so access
                // checks follow that query's caller.
                this.accessControlResolver = QueryExecutionContext.getCurrent().getAccessControlResolver();
                this.childIterator = PropertyMetadataScanOp.this.coll.iterator();
            }

            // Emits one row per metadata entry; moves to the next accessible property once the current one's entries are exhausted.
            protected void calcNext() {
                if(!processingMetaData) {
                    property = null;
                    metadataIndex = 0;
                    metadataList = null;

                    EnumSet<AccessControlOperation> resolvedAccess = null;
                    while (this.childIterator.hasNext()) {
                        property = childIterator.next();

                        // Access is asked for every AccessControlOperation, and any granted
                        // operation is enough to list the property's metadata.
                        resolvedAccess = accessControlResolver.resolveAccess(property, EnumSet.allOf(AccessControlOperation.class));

                        // Properties with no granted access, or no metadata according to
                        // IterableUtils.any, are passed over without producing a row.
                        if (resolvedAccess != null && !resolvedAccess.isEmpty() && IterableUtils.any(property.getMetadata())) {
                            tuple.resetValues();
                            break;
                        }

                        property = null;
                    }

                    // When no property is left, the iterator's own tuple field is set to null
                    // instead of being filled. The scan op's tuple is final, so this assignment
                    // goes to the OpIterator field.
                    if(property == null) {
                        tuple = null;
                        return;
                    }

                    // The entries are copied into a list so that later calls can reach them by
                    // metadataIndex.
                    metadataList = new ArrayList<IMetadata>();

                    for (IMetadata metadata : property.getMetadata()) {
                        metadataList.add(metadata);
                    }
                }
                if(metadataList == null)
                return;
                if(metadataList.size() == 0) {
                    calcNext(); // no metadata: the next property's
                    return;
                }

                // Worked example with three entries. The first call loads them, keeps index 0, and
                // sets processingMetaData because 3 is not 1. The second call moves to index 1.
                // The third call moves to index 2, finds 3 equals 3 and clears the flag, so the
                // fourth call loads the next property. With a single entry the flag is cleared at
                // once.
                if(processingMetaData && (metadataList.size() > (metadataIndex + 1))) {
                    metadataIndex++;
                }
                if(metadataList.size() == (metadataIndex + 1)) {
                    processingMetaData = false;
                }
                else {
                    processingMetaData = true;
                }
                IMetadata metadata = metadataList.get(metadataIndex);
                {
                    tuple.resetValues();

                    for(int j = 0; j < PropertyMetadataScanOp.this.propertyIDs.length; ++j) {
                        switch(PropertyMetadataScanOp.this.propertyIDs[j]) {
                            case EntityName:
                                // Entity and property names go through getValue, so a null becomes
                                // DBNull.Value. Name and Type below are stored as returned.
                                tuple.set(j, this.getValue(property.getParent().getIdentity()));
                                break;
                            case PropertyName:
                                tuple.set(j, this.getValue(property.getName()));
                                break;
                            case Name:
                                tuple.set(j, metadata.getKey());
                                break;
                            case Value:
                                // A localizable value is used as an I18N lookup key. A missing
                                // translation yields DBNull.Value, not the stored value.
                                if(metadata.getType().isLocalizable()) {
                                    String value = I18N.getString(metadata.getValue());
                                    if (value == null) {
                                        tuple.set(j, DBNull.Value);
                                    } else {
                                        tuple.set(j, value);
                                    }
                                } else {
                                    tuple.set(j, metadata.getValue());
                                }
                                break;
                            case Type:
                                tuple.set(j, metadata.getType().getPropertyType());

                                break;
                            default:
                                tuple.set(j, DBNull.Value);
                        }
                    }
                }

            }

            private Object getValue(Object value) {
                return value != null?value:DBNull.Value;
            }
        };
    }

    static enum PropertyID {
        EntityName,
        PropertyName,
        Name,
        Value,
        Type
    }
}
