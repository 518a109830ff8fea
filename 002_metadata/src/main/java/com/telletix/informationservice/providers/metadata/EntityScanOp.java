/*
 * Each accessible entity type becomes one row whose columns are chosen by the referenced property
 * names. The constructor maps each name to a PropertyID without regard to case. The row iterator
 * asks the current access resolver for the full operation set on every entity, drops those granted
 * nothing, and then fills the columns. The same resolved set supplies the CanCreate to CanInvoke
 * flags.
 */
package com.telletix.informationservice.providers.metadata;

import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IAccessControlResolver;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.query.physicalqueryplan.OpIterator;
import com.telletix.data.util.IterableUtils;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * MetadataScanOp implementation for scanning over EntityTypes and returning
 * documents with a set of properties
 */
public class EntityScanOp extends MetadataScanOp<IEntityType> {

        /**
         * Column kinds an entity row can expose; the constructor matches names to these
         * explicitly, so their order carries no meaning.
         */
        enum PropertyID {
            DisplayName,
            Description,
            InstanceType,
            Name,
            FullName,
            Namespace,
            Type,
            BaseType,
            IsAbstract,
            IsSingleton,
            IsDynamic,
            IsFederated,
            DisplayNamePlural,
            Aliases, 
            CanCreate,
        	CanRead,
        	CanUpdate,
        	CanDelete,
        	CanInvoke  
        }

        /**
         * Entry j decides what goes into tuple slot j; a referenced name matching none of the
         * checks below leaves the entry null.
         */
        private PropertyID[] propertyIDs;

    public EntityScanOp(IToopleFactory toopleFactory, IProperty[] referencedProperties, List<IEntityType> entities) {
        super(toopleFactory, referencedProperties, entities);

        // Each check compares the whole name without regard to case, so "displaynameplural" maps
        // to DisplayNamePlural and never to DisplayName.
        propertyIDs = new PropertyID[referencedProperties.length];
        int i =0;
        for (IProperty referencedProperty : referencedProperties)
        {
        	if(referencedProperty.getName().equalsIgnoreCase("DisplayName"))
        		propertyIDs[i] = PropertyID.DisplayName;
        	else if(referencedProperty.getName().equalsIgnoreCase("DisplayNamePlural"))
        		propertyIDs[i] = PropertyID.DisplayNamePlural;
        	else if(referencedProperty.getName().equalsIgnoreCase("Aliases"))
        		propertyIDs[i] = PropertyID.Aliases;
        	else if(referencedProperty.getName().equalsIgnoreCase("Description"))
        		propertyIDs[i] = PropertyID.Description;
        	else if(referencedProperty.getName().equalsIgnoreCase("InstanceType"))
        		propertyIDs[i] = PropertyID.InstanceType;
        	else if(referencedProperty.getName().equalsIgnoreCase("Name"))
        		propertyIDs[i] = PropertyID.Name;
        	else if(referencedProperty.getName().equalsIgnoreCase("FullName"))
        		propertyIDs[i] = PropertyID.FullName;
        	else if(referencedProperty.getName().equalsIgnoreCase("Namespace"))
        		propertyIDs[i] = PropertyID.Namespace;
        	else if(referencedProperty.getName().equalsIgnoreCase("Type"))
        		propertyIDs[i] = PropertyID.Type;
        	else if(referencedProperty.getName().equalsIgnoreCase("BaseType"))
        		propertyIDs[i] = PropertyID.BaseType;
        	else if(referencedProperty.getName().equalsIgnoreCase("IsAbstract"))
        		propertyIDs[i] = PropertyID.IsAbstract;
        	else if(referencedProperty.getName().equalsIgnoreCase("IsSingleton"))
        		propertyIDs[i] = PropertyID.IsSingleton;
        	else if(referencedProperty.getName().equalsIgnoreCase("IsDynamic"))
        		propertyIDs[i] = PropertyID.IsDynamic;
        	else if(referencedProperty.getName().equalsIgnoreCase("IsFederated"))
        		propertyIDs[i] = PropertyID.IsFederated;
        	else if(referencedProperty.getName().equalsIgnoreCase("CanCreate"))
        		propertyIDs[i] = PropertyID.CanCreate;
        	else if(referencedProperty.getName().equalsIgnoreCase("CanRead"))
        		propertyIDs[i] = PropertyID.CanRead;
        	else if(referencedProperty.getName().equalsIgnoreCase("CanUpdate"))
        		propertyIDs[i] = PropertyID.CanUpdate;
        	else if(referencedProperty.getName().equalsIgnoreCase("CanDelete"))
        		propertyIDs[i] = PropertyID.CanDelete;
        	else if(referencedProperty.getName().equalsIgnoreCase("CanInvoke"))
        		propertyIDs[i] = PropertyID.CanInvoke;
            i++;
        }
        
    }

    @Override
    public Iterator<IToople> iterator() {
        return new OpIterator(tuple) {
            private Iterator<IEntityType> childIterator;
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
                IEntityType entityType = null;
                EnumSet<AccessControlOperation> resolvedAccess = null;
                // Entity types granted nothing are skipped; each rejected one is set back to null,
                // so running out of input leaves entityType null.
                while (childIterator.hasNext()) {
                    entityType = childIterator.next();
					resolvedAccess = accessControlResolver.resolveAccess(
							entityType,
							EnumSet.allOf(AccessControlOperation.class));
					// resolvedAccess is kept after the loop because the Can* columns read the same
					// set that admitted the entity.
					if(resolvedAccess != null && !resolvedAccess.isEmpty())
                    {
                        tuple.resetValues();
                        break;
                    }
                    entityType = null;
                }

                // No entity type passed the access check, so tuple is cleared and no columns are
                // filled.
                if (entityType == null) {
                    tuple = null;
                    return;
                }

                for (int j = 0; j < propertyIDs.length; j++ )
                {
                    switch(propertyIDs[j]) {
                        	case Description:
                                // getValue turns a null description, display name or plural
                                // display name into DBNull.Value; the other columns are stored as
                                // returned.
                                tuple.set(j, getValue(entityType.getDescription()));
                                break;
                            case DisplayName:
                                tuple.set(j, getValue(entityType.getDisplayName()));
                                break;
                            case DisplayNamePlural:
                            	tuple.set(j, getValue(entityType.getDisplayNamePlural()));
                                break;
                            case Aliases:
                            	// The aliases are copied into a String array for the column.
                            	tuple.set(j, IterableUtils.toArray(entityType.getAliases(), String.class));
                                break;
                            case InstanceType:
                                tuple.set(j, "Metadata.Entity");
                                break;
                            case Name:
                                tuple.set(j, entityType.getName());
                                break;
                            case FullName:
                                tuple.set(j, entityType.getFullName());
                                break;
                            case Namespace:
                                // The namespace is the full name up to its last dot:
                                // "Sales.Orders.Order" gives "Sales.Orders".
                                tuple.set(j, entityType.getFullName().substring(
                                        0,
                                        entityType.getFullName().lastIndexOf('.')));
                                break;
                            case IsAbstract:
                                tuple.set(j, entityType.isAbstract());
                                break;
                            case IsSingleton:
                                tuple.set(j, false); //TODO: what is the singleton flag?
                                break;
                            case IsDynamic:
                            	tuple.set(j, entityType.isDynamic());
                            	break;
                            case IsFederated:
                            	tuple.set(j, entityType.isFederated());
                            	break;
                            case Type:
                                // Type holds the same full name as the FullName column.
                                tuple.set(j, entityType.getFullName());
                                break;
                            case BaseType:
                                // An entity type with no base type gets DBNull.Value here.
                                tuple.set(
                                        j,
                                        entityType.getBaseType() != null ? entityType.getBaseType().getIdentity() : DBNull.Value);
                                break;
                            case CanCreate:
                                // Each Can* column is true only when the resolved set contains
                                // that operation.
                                tuple.set(j, resolvedAccess.contains(AccessControlOperation.Create));
                                break;
                            case CanRead:
                            	tuple.set(j, resolvedAccess.contains(AccessControlOperation.Read));
                            	break;    
                            case CanUpdate:
                            	tuple.set(j, resolvedAccess.contains(AccessControlOperation.Update));
                            	break;     
                            case CanDelete:
                            	tuple.set(j, resolvedAccess.contains(AccessControlOperation.Delete));
                            	break;
                            case CanInvoke:
                            	tuple.set(j, resolvedAccess.contains(AccessControlOperation.Invoke));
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
