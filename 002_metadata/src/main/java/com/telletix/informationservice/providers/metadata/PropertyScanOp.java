/*
 * Lists schema properties as rows, one per property the current user may create, read or update.
 * The columns describe the property (names, type, units, value range, and flags such as key,
 * sortable or inherited) along with the three access results. The constructor resolves each
 * requested column name to a PropertyID once. On each calcNext the iterator advances through the
 * property list to the next accessible property and fills the shared tuple in column order. Each
 * property gives at most one row, so nothing but the list position carries over between calls.
 */
package com.telletix.informationservice.providers.metadata;

import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IInheritedProperty;
import com.telletix.data.entity.schemamodel.INavigationProperty;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IAccessControlResolver;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.query.physicalqueryplan.OpIterator;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PropertyScanOp extends MetadataScanOp<IProperty> {
    /**
     * Entry j decides what field j of each row holds; the constructor builds it from the requested
     * column order.
     */
    private PropertyScanOp.PropertyID[] propertyIDs;

    public PropertyScanOp(IToopleFactory toopleFactory, IProperty[] referencedProperties, List<IProperty> properties) {
        super(toopleFactory, referencedProperties, properties);
        this.propertyIDs = new PropertyScanOp.PropertyID[referencedProperties.length];
        int i = 0;

        for (IProperty referencedProperty : referencedProperties) {
            // Names must match exactly, including case. StringUtils.equals gives false for a null
            // name instead of throwing.
            if(StringUtils.equals(referencedProperty.getName(), "DisplayName")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.DisplayName;
            } else if(StringUtils.equals(referencedProperty.getName(), "Description")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.Description;
            } else if(StringUtils.equals(referencedProperty.getName(), "InstanceType")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.InstanceType;
            } else if(StringUtils.equals(referencedProperty.getName(), "EntityName")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.EntityName;
            } else if(StringUtils.equals(referencedProperty.getName(), "Name")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.Name;
            } else if(StringUtils.equals(referencedProperty.getName(), "Type")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.Type;
            } else if(StringUtils.equals(referencedProperty.getName(), "IsMetric")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.IsMetric;
            } else if(StringUtils.equals(referencedProperty.getName(), "Units")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.Units;
            } else if(StringUtils.equals(referencedProperty.getName(), "IsNavigable")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.IsNavigable;
            } else if(StringUtils.equals(referencedProperty.getName(), "IsInherited")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.IsInherited;
            } else if(StringUtils.equals(referencedProperty.getName(), "IsInjected")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.IsInjected;
            } else if(StringUtils.equals(referencedProperty.getName(), "IsKey")) {
                // The column is named IsKey while the enum constant is IsKeys.
                this.propertyIDs[i] = PropertyScanOp.PropertyID.IsKeys;
            } else if(StringUtils.equals(referencedProperty.getName(), "IsSortable")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.IsSortable;
            }else if(StringUtils.equals(referencedProperty.getName(), "MaxValue")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.MaxValue;
            }else if(StringUtils.equals(referencedProperty.getName(), "MinValue")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.MinValue;
            }else if(StringUtils.equals(referencedProperty.getName(), "Values")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.Values;
            }else if(StringUtils.equals(referencedProperty.getName(), "GroupBy")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.GroupBy;
            }else if(StringUtils.equals(referencedProperty.getName(), "FilterBy")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.FilterBy;
            }else if(StringUtils.equals(referencedProperty.getName(), "CanCreate")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.CanCreate;
            }else if(StringUtils.equals(referencedProperty.getName(), "CanRead")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.CanRead;
            }else if(StringUtils.equals(referencedProperty.getName(), "CanUpdate")) {
                this.propertyIDs[i] = PropertyScanOp.PropertyID.CanUpdate;
            }

            ++i;
        }

    }

    public Iterator<IToople> iterator() {
        return new OpIterator(this.tuple) {
            private Iterator<IProperty> childIterator;
            private IAccessControlResolver accessControlResolver;

            protected void init() {
                // The access resolver comes from the query context active when the iterator
                // initialises, so the results reflect that query's caller.
                this.accessControlResolver = QueryExecutionContext.getCurrent().getAccessControlResolver();
                this.childIterator = PropertyScanOp.this.coll.iterator();
            }

            // property and resolvedAccess are locals, so each call starts fresh and relies only on
            // childIterator to resume where the last call stopped.
            protected void calcNext() {
                IProperty property = null;
                EnumSet<AccessControlOperation> resolvedAccess = null;
                while (this.childIterator.hasNext()) {
                    property = childIterator.next();

                    // Only Create, Read and Update are requested. The result is kept for this
                    // row's CanCreate, CanRead and CanUpdate columns.
                    resolvedAccess = accessControlResolver.resolveAccess(property, EnumSet.of(AccessControlOperation.Create, AccessControlOperation.Read, AccessControlOperation.Update));

                    // A null or empty result hides the property: it produces no row and the loop
                    // moves on.
                    if (resolvedAccess != null && !resolvedAccess.isEmpty()) {
                        tuple.resetValues();
                        break;
                    }

                    // Reset so that reaching the end of the list after skipped properties still
                    // counts as no property found.
                    property = null;
                }

                // At the end of the list, the iterator's own tuple field is set to null instead of
                // being filled. The scan op's tuple is final, so this assignment goes to the
                // OpIterator field.
                if(property == null) {
                    tuple = null;
                    return;
                }

                {

                    // Field j gets the value named by propertyIDs[j], so the output order follows
                    // the requested columns, not the enum order.
                    for(int j = 0; j < PropertyScanOp.this.propertyIDs.length; ++j) {
                        switch(PropertyScanOp.this.propertyIDs[j]) {
                            case DisplayName:
                                // Optional text and range values become DBNull.Value when null, so
                                // these fields never hold a Java null.
                                tuple.set(j, property.getDisplayName() != null ? property.getDisplayName() : DBNull.Value);
                                break;
                            case Description:
                                tuple.set(j, property.getDescription() != null ? property.getDescription() : DBNull.Value);
                                break;
                            case InstanceType:
                                // A fixed string equal to the key this table is registered under
                                // in MetadataProvider.
                                tuple.set(j, "Metadata.Property");
                                break;
                            case EntityName:
                                // Entity name and property name are stored as returned, without
                                // the DBNull substitution used for the optional fields.
                                tuple.set(j, property.getParent().getIdentity());
                                break;
                            case Name:
                                tuple.set(j, property.getName());
                                break;
                            case Type:
                                tuple.set(j, property.getTypeName());
                                break;
                            case IsMetric:
                                tuple.set(j, property.isMetric());
                                break;
                            case Units:
                                tuple.set(j, property.getUnits() != null ? property.getUnits() : DBNull.Value);
                                break;
                            case MaxValue:
                                tuple.set(j, property.getMaxValue() != null ? property.getMaxValue() : DBNull.Value);
                                break;
                            case MinValue:
                                tuple.set(j, property.getMinValue() != null ? property.getMinValue() : DBNull.Value);
                                break;
                            case Values:
                                tuple.set(j, property.getValues() != null ? property.getValues() : DBNull.Value);
                                break;
                            case IsNavigable:
                                // && binds tighter than ||, so this is true for a navigation
                                // property, or for an inherited property whose original property
                                // is one. For example, an inherited copy of a plain property gives
                                // false.
                                tuple.set(j, property instanceof INavigationProperty || property instanceof IInheritedProperty && ((IInheritedProperty)property).getOriginalProperty() instanceof INavigationProperty);
                                break;
                            case IsInherited:
                                tuple.set(j, property instanceof IInheritedProperty);
                                break;
                            case IsInjected:
                                // Reports the property-level isInjectedByRelationship, not the
                                // entity-level isInjected that MetadataProvider filters on.
                                tuple.set(j, property.isInjectedByRelationship());
                                break;
                            case IsKeys:
                                tuple.set(j, property.isKey());
                                break;
                            case IsSortable:
                                tuple.set(j, property.isSortable());
                                break;
                            case GroupBy:
                                tuple.set(j, property.groupBy());
                                break;
                            case FilterBy:
                                tuple.set(j, property.filterBy());
                                break;
                            case CanCreate:
                                // Read from the set resolved for this property in the loop above,
                                // so each row reports its own access. For example, a set holding
                                // only Read gives false, true, false for CanCreate, CanRead,
                                // CanUpdate.
                                tuple.set(j, resolvedAccess.contains(AccessControlOperation.Create));
                                break;
                            case CanRead:
                                tuple.set(j, resolvedAccess.contains(AccessControlOperation.Read));
                                break;
                            case CanUpdate:
                                tuple.set(j, resolvedAccess.contains(AccessControlOperation.Update));
                                break;
                            default:
                                tuple.set(j, DBNull.Value);
                        }
                    }

                }
            }
        };
    }

    /**
     * Identifies each supported column. The constructor maps names to these values and calcNext
     * switches on them.
     */
    static enum PropertyID {
        DisplayName,
        Description,
        InstanceType,
        EntityName,
        Name,
        Type,
        IsMetric,
        Units,
        IsNavigable,
        IsInherited,
        IsInjected,
        IsKeys,
        IsSortable,
        MaxValue,
        MinValue,
        Values,
        GroupBy,
        FilterBy,
        CanCreate,
        CanRead,
        CanUpdate
    }
}
