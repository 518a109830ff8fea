/*
 * Flattens relationship metadata into rows: one row per metadata item of each relationship that
 * has at least one item, giving the relationship name, the item key, its value and its property
 * type. Here property names are matched case-insensitively. Each row comes from one calcNext call,
 * so the anonymous iterator keeps its position across calls in fields: the current relationship, a
 * list copy of its metadata, the index of the item last emitted and a flag saying more items
 * remain. A new relationship is fetched only when that flag is false.
 */
package com.telletix.informationservice.providers.metadata;

import com.telletix.data.entity.schemamodel.IMetadata;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.IRelationship;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.query.physicalqueryplan.OpIterator;
import com.telletix.data.util.IterableUtils;
import com.telletix.informationservice.providers.metadata.I18N;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RelationshipMetadataScanOp extends MetadataScanOp<IRelationship> {

    /**
     * Column j of the tuple is filled according to propertyIDs[j].
     */
    private PropertyID[] propertyIDs;

    public RelationshipMetadataScanOp(IToopleFactory toopleFactory, IProperty[] referencedProperties,
                                      List<IRelationship> coll) {
        super(toopleFactory, referencedProperties, coll);
        propertyIDs = new PropertyID[referencedProperties.length];
        int i = 0;
        for (IProperty referencedProperty : referencedProperties) {
            // equalsIgnoreCase, so for example "relationshipname" or "NAME" also match.
            if (referencedProperty.getName().equalsIgnoreCase("RelationshipName")) {
                propertyIDs[i] = PropertyID.RelationshipName;
            } else if (referencedProperty.getName().equalsIgnoreCase("Name")) {
                propertyIDs[i] = PropertyID.Name;
            } else if (referencedProperty.getName().equalsIgnoreCase("Value")) {
                propertyIDs[i] = PropertyID.Value;
            } else if (referencedProperty.getName().equalsIgnoreCase("Type")) {
                propertyIDs[i] = PropertyID.Type;
            }
            ++i;
        }
    }

    enum PropertyID {
        RelationshipName, Name, Value, Type
    }

    @Override
    public Iterator<IToople> iterator() {

        return new OpIterator(tuple) {
            private Iterator<IRelationship> childIterator;
            // True while the current relationship still has items to emit; when it is false the
            // next call fetches a new relationship.
            private boolean processingMetaData = false;
            // Index in metadataList of the item emitted by the latest call.
            private int metadataIndex = 0;

            private IRelationship relationship = null;

            // List copy of the current relationship's metadata, so items can be reached by index
            // over several calls.
            List<IMetadata> metadataList = null;

            @Override
            protected void init() {
                childIterator = coll.iterator();
            }

            @Override
            protected void calcNext() {

                // Start of a new relationship: forget the previous one's position before
                // searching.
                if (!processingMetaData) {
                    relationship = null;
                    metadataIndex = 0;
                    metadataList = null;

                    while (relationship == null && childIterator.hasNext()) {
                        relationship = childIterator.next();
                        tuple.resetValues();
                        // Relationships with no metadata are skipped here, so any relationship
                        // that reaches the copy below has at least one item.
                        if (!IterableUtils.any(relationship.getMetadata()))
                            relationship = null;
                    }

                    // List exhausted: a null tuple ends the rows.
                    if (relationship == null) {
                        tuple = null;
                        return;
                    } else {
                        metadataList = new ArrayList<IMetadata>();
                        for (IMetadata metadata : relationship.getMetadata()) {
                            metadataList.add(metadata);
                        }

                    }
                }

                // The relationship has no metadata.
                if (metadataList == null)
                    return;
                if (metadataList.size() == 0) {
                    calcNext(); // no metadata: the next relationship's
                    return;
                }

                // Move to the next metadata item; once the last one is emitted,
                // the next call fetches the next relationship.
                if (processingMetaData && metadataList.size() > metadataIndex + 1) {
                    ++metadataIndex;
                }

                // Example with two items: the first call leaves the index at 0 and sets the flag
                // because 2 != 1, and it emits item 0; the second call moves to index 1, where 2
                // == 2 clears the flag, and it emits item 1; the third call fetches the next
                // relationship. With one item, the flag is cleared at once.
                if (metadataList.size() == metadataIndex + 1) {
                    processingMetaData = false; // The relationship is exhausted.
                } else {
                    processingMetaData = true;
                }

                IMetadata metadata = metadataList.get(metadataIndex);

                // Clears the previous row before this item's columns are written.
                tuple.resetValues();

                for (int j = 0; j < propertyIDs.length; ++j) {
                    switch (propertyIDs[j]) {
                    case RelationshipName:
                        tuple.set(j, getValue(relationship.getName()));
                        break;
                    case Name:
                        tuple.set(j, metadata.getKey());
                        break;
                    case Value:
                        // Localizable values are looked up through I18N, and a lookup that returns
                        // null is written as DBNull.Value rather than as a Java null.
                        if (metadata.getType().isLocalizable()) {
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
                        // The column holds the item type's property type, not the item's value.
                        tuple.set(j, metadata.getType().getPropertyType());
                        break;
                    default:
                        // Any other ID gets the database null marker.
                        tuple.set(j, DBNull.Value);
                        break;
                    }
                } // loop over properties
            }

            // Maps a null value to DBNull.Value; other values are passed through unchanged.
            private Object getValue(Object value) {
                return value != null ? value : DBNull.Value;
            }
        };
    }
}
