/*
 * Lists the parameters of verbs as rows: one row for each parameter of every verb the caller may
 * invoke. Parameter types are read from the verb cache of the current endpoint, where each verb's
 * context is looked up by its parent entity identity and its verb name. The anonymous iterator
 * keeps the current verb, its parameter types and the next parameter index across calcNext calls.
 * It moves to the next verb only after every parameter of the current one has been emitted. Verbs
 * with no parameters produce no rows.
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
import com.telletix.data.util.TypeUtils;
import com.telletix.data.verb.IVerbCache;
import com.telletix.data.verb.VerbExecutorContext;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

class VerbArgumentScanOp extends MetadataScanOp<IEntityVerb> {

    enum PropertyID {
        EntityName,
        VerbName,
        Position,
        Name,
        Type,
        XmlTemplate,
        XmlSchemas
    }

    /**
     * Column plan: entry j names the value for tuple column j, and it is resolved once from the
     * referenced property names.
     */
    private PropertyID[] propertyIDs;

    /**
     * Initializes an instance of {@link VerbArgumentScanOp} class.
     * @param toopleFactory       Toople factory.
     * @param referencedProperties  Referenced properties.
     * @param verbs                  Verbs.
     */
    public VerbArgumentScanOp(IToopleFactory toopleFactory, IProperty[] referencedProperties,
                              List<IEntityVerb> verbs) {
    	
        super(toopleFactory, referencedProperties, verbs);
        propertyIDs = new PropertyID[referencedProperties.length];

        // i keeps each PropertyID aligned with its property's position, and it advances even when
        // a name matches no case.
        int i = 0;
        for (IProperty referencedProperty : referencedProperties) {
            String propertyName = referencedProperty.getName();
            if (StringUtils.equals(propertyName, "EntityName")) {
                propertyIDs[i] = PropertyID.EntityName;
            } else if (StringUtils.equals(propertyName, "VerbName")) {
                propertyIDs[i] = PropertyID.VerbName;
            } else if (StringUtils.equals(propertyName, "Position")) {
                propertyIDs[i] = PropertyID.Position;
            } else if (StringUtils.equals(propertyName, "Name")) {
                propertyIDs[i] = PropertyID.Name;
            } else if (StringUtils.equals(propertyName, "Type")) {
                propertyIDs[i] = PropertyID.Type;
            } else if (StringUtils.equals(propertyName, "XmlTemplate")) {
                propertyIDs[i] = PropertyID.XmlTemplate;
            } else if (StringUtils.equals(propertyName, "XmlSchemas")) {
                propertyIDs[i] = PropertyID.XmlSchemas;
            }
            ++i;
        }
    }

    /**
     * Returns an iterator.
     * @return                            The iterator.
     */
    @Override
    public Iterator<IToople> iterator() {
        return new OpIterator(tuple) {

            private Iterator<IEntityVerb> childIterator;

            private IVerbCache verbs;
            private Class<?>[] currentParams;
            private int paramIndex;
            private IEntityVerb currentVerb;
            private IAccessControlResolver accessControlResolver;
            

            @Override
            protected void init() {

                // Both the resolver and the verb cache come from the query context that is current
                // when iteration starts.
                accessControlResolver = QueryExecutionContext.getCurrent().getAccessControlResolver();
                childIterator = coll.iterator();
                
                verbs = QueryExecutionContext.getCurrent().getEndpointInfo().getVerbs();
                // Not used as an index before a verb is fetched, because currentParams is still
                // null; the fetch loop resets it to 0.
                paramIndex = -1;
            }

            @Override
            protected void calcNext() {

                // All parameters of the current verb have been emitted, so dropping currentParams
                // makes the loop below fetch the next verb.
                if (currentParams != null && (paramIndex >= currentParams.length)) {
                    currentParams = null;
                }

                boolean stop = false;
                // Runs only when no verb is in progress, and stops at the first accessible verb
                // that has parameters.
                while (!stop && (currentParams == null) && childIterator.hasNext()) {
                    currentParams = null;
                    paramIndex = 0;

                    currentVerb = childIterator.next();

                    // Only Invoke is requested; a verb without it is skipped.
                    EnumSet<AccessControlOperation> resolvedAccess = accessControlResolver.resolveAccess(currentVerb, 
                    		EnumSet.of(AccessControlOperation.Invoke));
                    if (resolvedAccess.isEmpty())
                        continue;

                    // The parameter types come from the executor context registered under the
                    // owning entity's identity and the verb name.
                    VerbExecutorContext context = verbs.getVerbContext(currentVerb.getParent().getIdentity(), currentVerb.getName());
                    Class<?>[] params = context.getParameterTypes();
                    // A verb with zero parameters leaves currentParams null, so the loop goes on
                    // to the next verb.
                    if (params.length > 0) {
                        currentParams = params;
                        stop = true;
                    }
                }

                // Either the verbs ran out or nothing qualified; a null tuple reports the end of
                // the rows.
                if (currentParams == null || paramIndex >= currentParams.length) {
                    tuple = null;
                    return;
                }

                for (int j = 0; j < getReferencedProperties().size(); ++j) {
                	
                    switch (propertyIDs[j]) {
                    case EntityName:
                        tuple.set(j, currentVerb.getParent().getIdentity());
                        break;
                    case VerbName:
                        tuple.set(j, currentVerb.getName());
                        break;
                    case Position:
                        tuple.set(j, paramIndex);
                        break;
                    case Name:
                        // Argument names are built from the position, for example index 2 gives
                        // "arg2", because only parameter types are taken from the context.
                        tuple.set(j, "arg" + paramIndex);
                        break;
                    case Type:
                        // Converts the parameter's Java class with TypeUtils.getDotNetType.
                        tuple.set(j, TypeUtils.getDotNetType(currentParams[paramIndex]));
                        break;
                    default:
                        // XmlTemplate and XmlSchemas have no case, so those columns get DBNull
                        // here.
                        tuple.set(j, DBNull.Value);
                        break;
                    }
                }

                // Advanced after the row is written. Example for a verb with two parameters: calls
                // emit positions 0 and 1, and then paramIndex is 2, which the next call treats as
                // exhausted, so it fetches another verb.
                ++paramIndex;
            }
        };
    }
}
