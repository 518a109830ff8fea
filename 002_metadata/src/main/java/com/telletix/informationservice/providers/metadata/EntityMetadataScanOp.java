/*
 * Emits one row per metadata item of every entity type that the current resolver grants at least
 * one operation on and that has metadata. Because one entity can yield several rows, the row
 * iterator keeps the current entity, a copied list of its items and an index between calls to
 * calcNext, and only moves on to the next entity once the last item has been emitted. Column kinds
 * are resolved from the referenced property names in the constructor.
 */
package com.telletix.informationservice.providers.metadata;

import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IEntityType;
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

public class EntityMetadataScanOp extends MetadataScanOp<IEntityType>{
	 
    /**
     * Entry i is the column kind for the i-th referenced property, matched without regard to case;
     * names other than the four handled leave the entry null.
     */
    private PropertyID[] propertyIDs;
    
    public EntityMetadataScanOp(IToopleFactory toopleFactory,
            IProperty[] referencedProperties, List<IEntityType> coll) {
        super(toopleFactory, referencedProperties, coll);
        propertyIDs = new PropertyID[referencedProperties.length];
        int i =0;
        for (IProperty referencedProperty : referencedProperties)
        {
        	if(referencedProperty.getName().equalsIgnoreCase("EntityName"))
        		propertyIDs[i] = PropertyID.EntityName;
        	else if(referencedProperty.getName().equalsIgnoreCase("Name"))
        		propertyIDs[i] = PropertyID.Name;
        	else if(referencedProperty.getName().equalsIgnoreCase("Value"))
        		propertyIDs[i] = PropertyID.Value;
        	else if(referencedProperty.getName().equalsIgnoreCase("Type"))
        		propertyIDs[i] = PropertyID.Type;
            i++;
        }
		
    }
    
    enum PropertyID {
    	EntityName,
    	Name,
    	Value,
        Type
    }

	@Override
	public Iterator<IToople> iterator() {
		return new OpIterator(tuple) {
            private Iterator<IEntityType> childIterator;
			private IAccessControlResolver accessControlResolver;
			// These fields carry over between calcNext calls: processingMetaData is true while the
			// current entity still has items after metadataIndex.
			private boolean processingMetaData  = false;
			private int metadataIndex = 0;
			private IEntityType entityType = null;
			List<IMetadata> metadataList = null;

            @Override
            protected void init() {
                accessControlResolver = QueryExecutionContext.getCurrent().getAccessControlResolver();
                childIterator = coll.iterator();
            }

            @Override
            protected void calcNext() {
                // A new entity is searched for only after the previous one's last item has been
                // emitted.
                if(!processingMetaData) {
					entityType =  null;
					metadataIndex = 0;
					metadataList = null;
					EnumSet<AccessControlOperation> resolvedAccess = null;
					while (childIterator.hasNext()) {
						entityType = childIterator.next();

						resolvedAccess = accessControlResolver.resolveAccess(
								entityType,
								EnumSet.allOf(AccessControlOperation.class));
						// An entity needs a non-empty access set and at least one metadata item to
						// produce rows.
						if (resolvedAccess != null && !resolvedAccess.isEmpty() && IterableUtils.any(entityType.getMetadata())) {
							tuple.resetValues();
							break;
						}
						entityType = null;
					}

					if (entityType == null) {
						tuple = null;
						return;
					}

					// The items are copied into a list so that later calls can fetch them by
					// index.
					metadataList = new ArrayList<IMetadata>();

					for (IMetadata metadata : entityType.getMetadata()) {
						metadataList.add(metadata);
					}
				}

				if(metadataList == null)
				    return;

				// processingMetaData is false here, so the recursive call resumes the search with
				// the entity after this one.
				if(metadataList.size() == 0) {
				    calcNext(); // no metadata: the next entity's
				    return;
				}

				// For an entity with three items, the first call emits index 0 and sets
				// processingMetaData, the second emits index 1, and the third emits index 2 and
				// clears the flag; the fourth call searches for the next entity.
				if(processingMetaData && metadataList.size() > metadataIndex + 1)
					metadataIndex++;

				if(metadataList.size() == metadataIndex + 1)
				    processingMetaData = false;
				else
					processingMetaData = true;

				IMetadata metadata = metadataList.get(metadataIndex);

				// Needed because rows after the first for an entity skip the search branch and its
				// reset.
				tuple.resetValues();

				for (int j = 0; j < propertyIDs.length; j++ )
				{
					switch(propertyIDs[j]) {
						case EntityName:
							tuple.set(j, getValue(entityType.getFullName()));
							break;	
						case Name:
							tuple.set(j, metadata.getKey());
							break;
						case Value:
							// A localizable value is passed to I18N.getString, and a null lookup
							// result is stored as DBNull.Value; other values are stored as they
							// are.
							if(metadata.getType().isLocalizable()) {
								String value = I18N.getString(metadata.getValue());

								if(value == null)
									tuple.set(j, DBNull.Value);
								else
								    tuple.set(j, value);
							} else {
								tuple.set(j, metadata.getValue());
							}


							break;
						case Type:
							tuple.set(j, metadata.getType().getPropertyType());
							break;
						default:
							tuple.set(j, DBNull.Value);
							break;
					}
				}
            }

			private Object getValue(Object value) {
				return value != null? value : DBNull.Value;
			}
        };
	}

}
