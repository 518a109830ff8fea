/*
 * Lists verbs as rows: one row for each verb in the list for which resolving Invoke access returns
 * a non-empty set. Each referenced property is mapped to a PropertyID once in the constructor by
 * exact name. Per row, the iterator writes the verb's descriptive fields and also CanInvoke, which
 * is taken from the same resolved access set that admitted the verb. The resolver is taken from
 * the current query execution context when iteration starts, and a null tuple marks the end of the
 * rows.
 */
package com.telletix.informationservice.providers.metadata;

import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IEntityVerb;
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

/**
 * Verb dataset iterator which emits columns DisplayName, Description, InstanceType, EntityName, Name, MethodName, CodeBehind, CanInvoke.
 */
public class VerbScanOp extends MetadataScanOp<IEntityVerb> {
	
    enum PropertyID {
        DisplayName,
        Description,
        InstanceType,
        EntityName,
        Name,
        MethodName,
        CodeBehind,
        CanInvoke
    }

    /**
     * Entry j decides what calcNext writes into tuple column j.
     */
    private PropertyID[] propertyIDs;
        
    public VerbScanOp(IToopleFactory toopleFactory, IProperty[] referencedProperties,
                         List<IEntityVerb> verbs) {
        
        super(toopleFactory, referencedProperties, verbs);
        this.propertyIDs = new PropertyID[referencedProperties.length];

        // i keeps each ID at the index of its property, whether or not the name matched.
        int i = 0;
        for (IProperty referencedProperty : referencedProperties) {
            if (StringUtils.equals(referencedProperty.getName(), "DisplayName")) {
                this.propertyIDs[i] = PropertyID.DisplayName;
            } else if (StringUtils.equals(referencedProperty.getName(), "Description")) {
                this.propertyIDs[i] = PropertyID.Description;
            } else if (StringUtils.equals(referencedProperty.getName(), "InstanceType")) {
                this.propertyIDs[i] = PropertyID.InstanceType;
            } else if (StringUtils.equals(referencedProperty.getName(), "EntityName")) {
                this.propertyIDs[i] = PropertyID.EntityName;
            } else if (StringUtils.equals(referencedProperty.getName(), "Name")) {
                this.propertyIDs[i] = PropertyID.Name;
            } else if (StringUtils.equals(referencedProperty.getName(), "MethodName")) {
                this.propertyIDs[i] = PropertyID.MethodName;
            } else if (StringUtils.equals(referencedProperty.getName(), "CodeBehind")) {
                this.propertyIDs[i] = PropertyID.CodeBehind;
            } else if (StringUtils.equals(referencedProperty.getName(), "CanInvoke")) {
                this.propertyIDs[i] = PropertyID.CanInvoke;
            }
            ++i;
        }
    }
    
    /**
     * Returns an iterator.
     *
     * @return The iterator.
     */
    @Override
    public Iterator<IToople> iterator() {

        return new OpIterator(this.tuple) {

            private Iterator<IEntityVerb> childIterator;
            private IAccessControlResolver accessControlResolver;

            @Override
            protected void init() {
            	
                this.accessControlResolver = QueryExecutionContext.getCurrent().getAccessControlResolver();
                // Qualified with VerbScanOp.this because the code runs inside the anonymous
                // iterator.
                this.childIterator = VerbScanOp.this.coll.iterator();
            }

            @Override
            protected void calcNext() {

                IEntityVerb verb = null;
            	// Declared outside the loop so the CanInvoke column can read the set that was
            	// resolved for the verb chosen here.
            	EnumSet<AccessControlOperation> resolvedAccess = null;
            	
            	while (this.childIterator.hasNext()) {
                    
                	verb = this.childIterator.next();
                    resolvedAccess = this.accessControlResolver.resolveAccess(
                    	verb, EnumSet.of(AccessControlOperation.Invoke));
                    
	                // Null and empty results both reject the verb; only an accepted verb resets
	                // the tuple.
	                if (resolvedAccess != null && !resolvedAccess.isEmpty()) {
	                    this.tuple.resetValues();
	                    break;
	                }
	                
	            	// Cleared so that if the list ends after a rejected verb, the check below sees
	            	// null.
	            	verb = null;
            	}
            	
            	// No accessible verb was left, so tuple is set to null to end the rows.
            	if (verb == null) {
                    this.tuple = null;
                    return;
                }

                for (int j = 0; j < VerbScanOp.this.getReferencedProperties().size(); ++j) {
                	
                    switch (VerbScanOp.this.propertyIDs[j]) {
                    case Description:
                        // A missing description is written as DBNull.Value rather than as a Java
                        // null.
                        this.tuple.set(j, verb.getDescription() != null ? verb.getDescription() : DBNull.Value);
                        break;
                    case DisplayName:
                        this.tuple.set(j, verb.getDisplayName() != null ? verb.getDisplayName() : DBNull.Value);
                        break;
                    case InstanceType:
                        this.tuple.set(j, "Metadata.Verb");
                        break;
                    case EntityName:
                        // Uses the parent entity's full name.
                        this.tuple.set(j, verb.getParent().getFullName());
                        break;
                    case Name:
                        this.tuple.set(j, verb.getName());
                        break;
                    case MethodName:
                        this.tuple.set(j, verb.getMethodName());
                        break;
                    case CodeBehind:
                        this.tuple.set(j, verb.getCodeBehind());
                        break;
                    case CanInvoke:
                        // True only if the resolved set contains Invoke.
                        this.tuple.set(j, resolvedAccess.contains(AccessControlOperation.Invoke));
                        break;  
                    default:
                        // Any ID without a case gets the database null marker.
                        this.tuple.set(j, DBNull.Value);
                        break;
                    }
                }
            }
        };
    }
}
