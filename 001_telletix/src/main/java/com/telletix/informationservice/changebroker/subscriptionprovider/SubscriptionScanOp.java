/*
 * Table scan that turns the broker's subscription list into rows, one per subscription, holding
 * only the columns the query asked for. The constructor maps each referenced property name to a
 * PropertyID at the same index, so column i of every row is filled from propertyIDs[i]. Each
 * iterator() call builds an OpIterator whose init fetches the subscriptions and whose calcNext
 * fills the tuple from the next subscription, turning null field values into DBNull.Value.
 */
package com.telletix.informationservice.changebroker.subscriptionprovider;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.addons.TableScan;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.query.physicalqueryplan.OpIterator;
import com.telletix.informationservice.changebroker.Subscription;
import com.telletix.informationservice.changebroker.pubsub.IPersistentNotificationService;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

class SubscriptionScanOp extends TableScan {
    /**
     * Known subscription columns. The switch in calcNext reads one Subscription getter for each
     * constant.
     */
    enum PropertyID
    {
        Id,
        EndpointAddress,
        Query,
        LastSuccessfulDelivery,
        FailedDeliveryAttempts,
        Description,
        Binding,
        DataFormat,
        CredentialType
    };

    /**
     * Parallel to the referenced properties: entry i tells calcNext which subscription field feeds
     * tuple column i.
     */
    private final PropertyID[] propertyIDs;
    private final IPersistentNotificationService persistentNotificationService;

    public SubscriptionScanOp(IToopleFactory toopleFactory, IProperty[] referencedProperties, IPersistentNotificationService persistentNotificationService) {
        super(toopleFactory, referencedProperties);
        if( referencedProperties == null )
            throw new ArgumentNullException("referencedProperties");
        if( persistentNotificationService == null )
            throw new ArgumentNullException("persistentNotificationService");

        this.persistentNotificationService = persistentNotificationService;

        propertyIDs = new PropertyID[referencedProperties.length];
        int i = 0;
        for (IProperty referencedProperty : referencedProperties) {
            // Names are compared without regard to case, so "ID", "Id" and "id" all map to
            // PropertyID.Id.
            if( StringUtils.equalsIgnoreCase(referencedProperty.getName(), "id"))
                          propertyIDs[i] = PropertyID.Id;
            else if( StringUtils.equalsIgnoreCase(referencedProperty.getName(), "endpointaddress"))
                           propertyIDs[i] = PropertyID.EndpointAddress;
            else if( StringUtils.equalsIgnoreCase(referencedProperty.getName(), "query"))
                           propertyIDs[i] = PropertyID.Query;
            else if( StringUtils.equalsIgnoreCase(referencedProperty.getName(), "lastsuccessfuldelivery"))
                           propertyIDs[i] = PropertyID.LastSuccessfulDelivery;
            else if( StringUtils.equalsIgnoreCase(referencedProperty.getName(), "faileddeliveryattempts"))
                           propertyIDs[i] = PropertyID.FailedDeliveryAttempts;
            else if( StringUtils.equalsIgnoreCase(referencedProperty.getName(), "description"))
                           propertyIDs[i] = PropertyID.Description;
            else if( StringUtils.equalsIgnoreCase(referencedProperty.getName(), "binding"))
                           propertyIDs[i] = PropertyID.Binding;
            else if( StringUtils.equalsIgnoreCase(referencedProperty.getName(), "dataformat"))
                           propertyIDs[i] = PropertyID.DataFormat;
            else if( StringUtils.equalsIgnoreCase(referencedProperty.getName(), "credentialtype"))
               propertyIDs[i] = PropertyID.CredentialType;
            // The index advances for every property, matched or not, which keeps propertyIDs
            // aligned with the property array.
            i++;
        }
    }

    @Override
    public Iterator<IToople> iterator() {
        return new OpIterator(getFieldMetadata()) {

            private Iterator<Subscription> childIterator;

            @Override
            protected void init() {
                // The subscription list is fetched once per iteration here, not once per row.
                childIterator = persistentNotificationService.getSubscriptions().iterator();
            }

            @Override
            protected void calcNext() {
                // Each call produces at most one row. When the list is exhausted, the tuple is set
                // to null instead.
                if(childIterator.hasNext()){
                    Subscription subscription = childIterator.next();
                    // Fills the columns by position, so the order of the referenced properties
                    // decides which getter feeds each slot.
                    for (int i = 0; i < getReferencedProperties().size(); i++) {
                         switch( propertyIDs[i] ){
                           case Id:  tuple.set(i, getValue(subscription.getId()) );
                                      break;
                           case EndpointAddress:  tuple.set(i, getValue(subscription.getEndpointAddress()));
                                                break;

                           case Query:  tuple.set(i, getValue(subscription.getQuery()) );
                                      break;
                           case LastSuccessfulDelivery:   tuple.set(i, getValue(subscription.getLastSuccessfulDelivery()));
                                                break;

                           case FailedDeliveryAttempts:  tuple.set(i, getValue(subscription.getFailedDeliveryAttempts()) );
                                                                   break;
                           case Description:   tuple.set(i,getValue(subscription.getDescription()));
                                        break;
                           case Binding:     tuple.set(i,getValue(subscription.getBinding()));
                                                                   break;

                           case DataFormat:  tuple.set(i,getValue(subscription.getDataFormat()));
                                                                                          break;
                           case CredentialType:  tuple.set(i,getValue(subscription.getCredentialType()));
                           break;
                           // Reached for any PropertyID that has no case of its own, and gives a
                           // database null.
                           default:
                               tuple.set(i, DBNull.Value);
                         }
                    }
                } else {
                    tuple = null;
                }
            }

            // Maps a Java null to DBNull.Value. For example, a subscription with no description
            // yields DBNull in the Description column.
            private  Object getValue(Object value){ return  value != null? value : DBNull.Value; }
        };
    }
}
