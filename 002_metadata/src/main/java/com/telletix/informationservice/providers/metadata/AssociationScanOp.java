/*
 * Turns a list of relationships into one output row each, skipping any relationship for which the
 * current access resolver grants no operation on the key properties of its source or target
 * mappings. The constructor converts each requested property name once into a PropertyID, and the
 * row iterator switches on those IDs to fill tuple slot i for the i-th referenced property. Access
 * is worked out by resolveAccessToRelationship, which passes one operation set through the
 * resolver for every primary and foreign key property, source side first. Each call to iterator()
 * starts its own pass, and the resolver is taken from the execution context when that pass begins.
 */
package com.telletix.informationservice.providers.metadata;

import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IPrimaryKeyMappingElement;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.IRelationship;
import com.telletix.data.entity.schemamodel.ISchemaElementLookup;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IAccessControlResolver;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.query.physicalqueryplan.OpIterator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class AssociationScanOp extends MetadataScanOp<IRelationship> {

    /**
     * Column kinds a relationship row can expose; each constant's number must equal its position
     * in declaration order, because the static block uses the number as an index into values().
     */
    enum PropertyID {
        DisplayName(0),
        Description(1),
        InstanceType(2),
        Name(3),
        BaseType(4),
        SourceType(5),
        TargetType(6),
        SourcePropertyName(7),
        TargetPropertyName(8),
        SourcePrimaryKeyNames(9),
        SourceForeignKeyNames(10),
        TargetPrimaryKeyNames(11),
        TargetForeignKeyNames(12), 
        SourcePropertyDisplayName(13),
        TargetPropertyDisplayName(14);
        
        private final int value;

        private PropertyID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
        
    
    }

    /**
     * Maps each constant's name to the constant for the constructor; keys are the exact enum
     * names, so the lookup is case-sensitive: "SourceType" matches but "sourcetype" does not.
     */
    private static final Map<String, PropertyID> propertyIDNames = new HashMap<String, PropertyID>();
    

    static {
        // Walks the numbers 0 to 14 and indexes values() with each, so every constant is
        // registered only while its number equals its ordinal; a constant declared after
        // TargetPropertyDisplayName is left out unless this upper bound changes too.
        for(int value = PropertyID.DisplayName.getValue();value<=PropertyID.TargetPropertyDisplayName.getValue();value++){
            PropertyID propId = PropertyID.values()[value];
            propertyIDNames.put(propId.toString(),propId);
        }
    }

    /**
     * Entry i is the column kind for the i-th referenced property, and so decides what goes into
     * tuple slot i; a name with no matching constant leaves the entry null.
     */
    private final PropertyID[] propertyIDs;

    public AssociationScanOp(IToopleFactory toopleFactory,
                              IProperty[] referencedProperties,
                              List<IRelationship> relationships) {
        super(toopleFactory,referencedProperties, relationships);
        
        // Names are resolved once here so that calcNext switches on an enum per row instead of
        // comparing strings.
        propertyIDs = new PropertyID[referencedProperties.length];
        int i =0;
        for (IProperty referencedProperty : getReferencedProperties())
        {
            propertyIDs[i] = propertyIDNames.get(referencedProperty.getName());
            i++;
        }


       
    }

    @Override
    public Iterator<IToople> iterator() {
        return new OpIterator(tuple) {
            private Iterator<IRelationship> childIterator;
            private IAccessControlResolver accessControlResolver;

            @Override
            protected void init() {
                // The resolver comes from the context current when iteration starts, not when the
                // operator was built.
                accessControlResolver = QueryExecutionContext.getCurrent().getAccessControlResolver();
                childIterator = coll.iterator();
            }

            @Override
            protected void calcNext() {
                IRelationship relationship =  null;
                EnumSet<AccessControlOperation> resolvedAccess = null;
                // A relationship is used only if the resolver grants it at least one operation;
                // each rejected one is set back to null, so running out of input leaves
                // relationship null.
                while(childIterator.hasNext())
                {
                    relationship = childIterator.next();
                    resolvedAccess = resolveAccessToRelationship(relationship, accessControlResolver, EnumSet.allOf(AccessControlOperation.class));
                    if(resolvedAccess != null && !resolvedAccess.isEmpty())
                    {
                        tuple.resetValues();
                        break;                  
                    }
                    relationship = null;
                }

                // No relationship passed the access check, so tuple is cleared and no columns are
                // filled.
                if (relationship == null) {
                    tuple = null;
                    return;
                }

                for (int i = 0; i < getReferencedProperties().size(); i++)
                {
                    
                    switch(propertyIDs[i]){
                        case Description:
                             tuple.set(i,relationship.getDescription());
                             break;
                        case DisplayName:
                            tuple.set(i,relationship.getDisplayName());
                            break;
                        case InstanceType:
                            // A fixed type name, the same for every row, that marks the row as
                            // describing a relationship.
                            tuple.set(i,"Metadata.Relationship");
                            break;
                        case BaseType:
                            tuple.set(i,relationship.getBaseTypeName());
                            break;
                        case Name:
                             tuple.set(i,relationship.getIdentity());
                             break;
                        case SourceType:
                             tuple.set(i,relationship.getSource().getEntityType().getIdentity());
                             break;
                        case TargetType:
                            tuple.set(i,relationship.getTarget().getEntityType().getIdentity());
                            break;
                        case SourcePropertyName:
                         tuple.set(i,relationship.getSource().getPropertyName());
                         break;
                        case SourcePropertyDisplayName:
                        	// Missing display names become DBNull.Value; Description, DisplayName
                        	// and the property names are stored exactly as returned, null
                        	// included.
                        	String sourcePropDisplayName = relationship.getSource().getPropertyDisplayName();
                        	Object sourceValue = sourcePropDisplayName != null ? sourcePropDisplayName : DBNull.Value;
                        	tuple.set(i, sourceValue);
                            break;
                        case TargetPropertyName:
                           tuple.set(i,relationship.getTarget().getPropertyName());
                           break;
                        case TargetPropertyDisplayName:
                           String targetPropDisplayName = relationship.getTarget().getPropertyDisplayName();
                           Object targetValue = targetPropDisplayName != null ? targetPropDisplayName : DBNull.Value;
                           tuple.set(i, targetValue);
                            break;
                        // Built from the source mappings in their iteration order and stored as an
                        // Object[]; the source foreign key array below reads the same mappings, so
                        // position k in both arrays belongs to the same mapping. Two mappings give
                        // two-element arrays, and no mappings give empty ones.
                        case SourcePrimaryKeyNames:
                            List<String> sourcePrimaryKeyNames = new ArrayList<String>();

                            for(IPrimaryKeyMappingElement e :relationship.getSource().getPrimaryKeyMappings()){
                                sourcePrimaryKeyNames.add(e.getPrimaryKey().getName());
                            }
                            tuple.set(i, sourcePrimaryKeyNames.toArray());
                            
                            break;

                        case SourceForeignKeyNames:
                            List<String> sourceForeignKeyNames = new ArrayList<String>();

                            for(IPrimaryKeyMappingElement e :relationship.getSource().getPrimaryKeyMappings()){
                                sourceForeignKeyNames.add(e.getForeignKey().getName());
                            }
                            tuple.set(i, sourceForeignKeyNames.toArray());
                            
                            break;
                        case TargetPrimaryKeyNames:
                            List<String> targetPrimaryKeyNames = new ArrayList<String>();

                            for(IPrimaryKeyMappingElement e :relationship.getTarget().getPrimaryKeyMappings()){
                                targetPrimaryKeyNames.add(e.getPrimaryKey().getName());
                            }
                            tuple.set(i, targetPrimaryKeyNames.toArray());
                           
                            break;
                        case TargetForeignKeyNames:
                            List<String> targetForeignKeyNames = new ArrayList<String>();

                            for(IPrimaryKeyMappingElement e :relationship.getTarget().getPrimaryKeyMappings()){
                                targetForeignKeyNames.add(e.getForeignKey().getName());
                            }
                            tuple.set(i, targetForeignKeyNames.toArray());
                           
                            break;
                        default:
                            tuple.set(i, DBNull.Value);
                            break;


                    }

                }
            }
        };
    }

    /**
     * Starts from the caller's operation set and narrows it by the source mappings, then by the
     * target mappings; each getAccess call receives the set returned by the one before it.
     */
    public static EnumSet<AccessControlOperation> resolveAccessToRelationship(
            IRelationship relationship,
            IAccessControlResolver accessControllerResolver,
            EnumSet<AccessControlOperation> operations
    ) {
        operations = getAccess(
                relationship.getSource().getPrimaryKeyMappings(),
                accessControllerResolver,
                operations);
        // An empty set cannot regain operations, so the target mappings are not checked at all.
        if (operations.isEmpty())
            return operations;

        operations =  getAccess(
                relationship.getTarget().getPrimaryKeyMappings(),
                accessControllerResolver,
                operations);
        if (operations.isEmpty())
            return operations;

        return operations;
    }

    /**
     * For each mapping, passes the set to the resolver for the primary key property and then for
     * the foreign key property, each call taking the previous result. With three mappings and an
     * empty result for the first primary key, it returns after a single resolver call.
     */
    private static EnumSet<AccessControlOperation> getAccess(
            ISchemaElementLookup<? extends IPrimaryKeyMappingElement> mappings,
            IAccessControlResolver accessControllerResolver,
            EnumSet<AccessControlOperation> operations
    ) {
        for (IPrimaryKeyMappingElement mapping : mappings)
        {
            operations = accessControllerResolver.resolveAccess(
                    mapping.getPrimaryKey().getProperty(),
                    operations);
            if (operations.isEmpty())
                return operations;

            operations = accessControllerResolver.resolveAccess(
                    mapping.getForeignKey().getProperty(),
                    operations);
            if (operations.isEmpty())
                return operations;

        }
        return operations;
    }
}
