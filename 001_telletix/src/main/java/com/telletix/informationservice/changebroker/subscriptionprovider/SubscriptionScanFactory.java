/*
 * Scan factory for the System.Subscription entity. It stores the notification service given at
 * construction and rejects null. Each makeScanOp call builds a new SubscriptionScanOp that shares
 * that service and uses the toople factory and properties passed in.
 */
package com.telletix.informationservice.changebroker.subscriptionprovider;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.addons.ScanOpFactoryBase;
import com.telletix.data.addons.TableScan;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.IToopleFactory;
import com.telletix.informationservice.changebroker.pubsub.IPersistentNotificationService;

class SubscriptionScanFactory extends  ScanOpFactoryBase {
    private final IPersistentNotificationService persistentNotificationService;

    public SubscriptionScanFactory(IPersistentNotificationService persistentNotificationService) {
        if( persistentNotificationService == null )
            throw new ArgumentNullException("persistentNotificationService");
         this.persistentNotificationService = persistentNotificationService;
    }

    /**
     * A new operator is built on every call, so no scan state is carried from one query to the
     * next.
     */
    public TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] properties) {
        return new SubscriptionScanOp(toopleFactory, properties, persistentNotificationService);
    }
}
