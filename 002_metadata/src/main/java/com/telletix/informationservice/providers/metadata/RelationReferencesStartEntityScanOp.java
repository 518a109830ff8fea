/*
 * Produces one row for each relationship in the supplied list that the caller has some access to
 * and that has a non-empty base type name. The constructor maps each referenced property to a
 * PropertyID once, by exact, case-sensitive name, so each row only needs a switch on the enum. The
 * iterator's init reads the access resolver from the current query execution context, so a context
 * must be current when iteration starts. Each calcNext call either writes the next row into the
 * shared tuple or sets the tuple to null when no relationship is left.
 */
package com.telletix.informationservice.providers.metadata;

import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.IRelationship;
import com.telletix.data.query.IAccessControlResolver;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.query.physicalqueryplan.OpIterator;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

class RelationReferencesStartEntityScanOp extends MetadataScanOp<IRelationship> {

    /**
     * Column kinds this scan can fill; their order here does not matter, because column positions
     * come from the referenced property array.
     */
    enum PropertyID {
        DisplayName,
        Description,
        InstanceType,
        RelationshipName,
        EntityName
    }

    /**
     * Parallel to the referenced properties: entry j tells calcNext what to write into tuple
     * column j.
     */
    private final PropertyID[] propertyIDs;

    public RelationReferencesStartEntityScanOp(IToopleFactory toopleFactory, IProperty[] referencedProperties,
                                               List<IRelationship> coll) {
        super(toopleFactory, referencedProperties, coll);
        propertyIDs = new PropertyID[referencedProperties.length];
        // i is the array position of the current property, so each ID lands at the same index as
        // its column; for example, the properties [RelationshipName, EntityName] put
        // RelationshipName at 0 and EntityName at 1.
        int i = 0;
        for (IProperty referencedProperty : referencedProperties) {
            if (referencedProperty.getName().equals("DisplayName")) {
                propertyIDs[i] = PropertyID.DisplayName;
            } else if (referencedProperty.getName().equals("Description")) {
                propertyIDs[i] = PropertyID.Description;
            } else if (referencedProperty.getName().equals("InstanceType")) {
                propertyIDs[i] = PropertyID.InstanceType;
            } else if (referencedProperty.getName().equals("EntityName")) {
                propertyIDs[i] = PropertyID.EntityName;
            } else if (referencedProperty.getName().equals("RelationshipName")) {
                propertyIDs[i] = PropertyID.RelationshipName;
            }
            // Incremented for every property, matched or not, so that later entries keep their
            // column index.
            ++i;
        }
    }

    @Override
    public Iterator<IToople> iterator() {
        return new OpIterator(tuple) {

            private Iterator<IRelationship> childIterator;
            private IAccessControlResolver accessControlResolver;

            @Override
            protected void init() {
                // Read when iteration starts rather than at construction, so the resolver belongs
                // to the query context that is current while the rows are read.
                accessControlResolver = QueryExecutionContext.getCurrent().getAccessControlResolver();
                childIterator = coll.iterator();
            }

            @Override
            protected void calcNext() {

                IRelationship relationship = null;

                while (childIterator.hasNext()) {
                    relationship = childIterator.next();

                    // All operations are asked for, and an empty result means none is granted, so
                    // the relationship is skipped.
                    EnumSet<AccessControlOperation> resolvedAccess = AssociationScanOp
                            .resolveAccessToRelationship(relationship, accessControlResolver,
                            EnumSet.allOf(AccessControlOperation.class));

                    if (resolvedAccess.isEmpty()) {
                        relationship = null;
                        continue;
                    }

                    // Clears the previous row's values before this relationship's columns are
                    // written.
                    tuple.resetValues();

                    // A relationship without a base type name yields no row, and the loop moves
                    // on.
                    if (StringUtils.isEmpty(relationship.getBaseTypeName())) {
                        relationship = null;
                        continue;
                    }
                    break;
                }

                // Null here means the list ran out without a qualifying relationship; setting
                // tuple to null is how this scan reports that no row remains.
                if (relationship == null) {
                    tuple = null;
                    return;
                }

                for (int j = 0; j < propertyIDs.length; ++j) {
                    switch (propertyIDs[j]) {
                    case Description:
                        tuple.set(j, relationship.getDescription());
                        break;
                    case DisplayName:
                        tuple.set(j, relationship.getDisplayName());
                        break;
                    case InstanceType:
                        // Constant label that marks these rows as source-side relationship
                        // references.
                        tuple.set(j, "Metadata.RelationshipReferencesSourceEntity");
                        break;
                    case EntityName:
                        // Follows the relationship's source end to its entity type, so the row
                        // names the entity where the relationship starts.
                        tuple.set(j, relationship.getSource().getEntityType().getIdentity());
                        break;
                    case RelationshipName:
                        tuple.set(j, relationship.getIdentity());
                        break;
                    default:
                    }
                } // loop over properties
            }
        };
    }

}
