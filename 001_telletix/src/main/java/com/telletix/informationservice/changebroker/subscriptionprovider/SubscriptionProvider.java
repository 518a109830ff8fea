/*
 * Exposes broker subscriptions as the System.Subscription entity of a data provider, so reads,
 * inserts and deletes on that entity become broker calls. The constructor fills two lookup maps
 * keyed by storage identity, one for creators and one for deleters, and the create and delete
 * entry points dispatch through them. startInternal must run before createRelation: it resolves
 * the toople factory and the notification service from the service host and registers a scan
 * factory under System.Subscription, which createRelation then uses to build read operators.
 * Creation checks the input columns, fills in defaults, subscribes with the broker and returns the
 * new Id.
 */
package com.telletix.informationservice.changebroker.subscriptionprovider;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.ErrorCode;
import com.telletix.data.InvalidArgumentException;
import com.telletix.data.NotImplementedException;
import com.telletix.data.addons.DataProvider;
import com.telletix.data.addons.PropertyBag;
import com.telletix.data.addons.ScanOpFactoryCache;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.ISchemaElementLookup;
import com.telletix.data.entity.schemamodel.ISettingElement;
import com.telletix.data.entity.schemamodel.IStorageElement;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.data.util.Action;
import com.telletix.data.util.IterableUtils;
import com.telletix.data.util.StringUtils;
import com.telletix.data.util.TypeInformation;
import com.telletix.informationservice.changebroker.CredentialType;
import com.telletix.informationservice.changebroker.DataFormat;
import com.telletix.informationservice.changebroker.Subscription;
import com.telletix.informationservice.changebroker.TransportBinding;
import com.telletix.informationservice.changebroker.pubsub.IPersistentNotificationService;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service("subscriptionProvider")
public class SubscriptionProvider extends DataProvider {

    private ScanOpFactoryCache scanOpfactory;
    private IToopleFactory toopleFactory;
    /**
     * Keyed by storage identity. Only System.Subscription is registered here and in deleters, so
     * storageSupportsCreate and storageSupportsDelete are true for that identity alone.
     */
    private final Map<String, SubscriptionCreateFunc<Map<String, Object>, Map<String,Object>>> creators;
    private final Map<String, Action<Map<String,Object>[]>> deleters = new HashMap<String, Action<Map<String,Object>[]>>();

    /**
     * Both maps are filled only here and are not changed elsewhere in this class, so the set of
     * writable entities is fixed at construction.
     */
    public SubscriptionProvider() {
        deleters.put(Constants.SystemSubscription, new Action<Map<String, Object>[]>() {
            public void invoke(Map<String, Object>[] items) {
                deleteSubscription(items);
            }
        });

        creators = new HashMap<String, SubscriptionCreateFunc<Map<String, Object>,Map<String, Object>>>();
        creators.put(Constants.SystemSubscription, new SubscriptionCreateFunc<Map<String, Object>, Map<String, Object>>() {
            public Map<String, Object> process(Map<String, Object> item) throws Throwable {
                return createSubscription(item);
            }
        });
    }

    @Override
    protected void initializeInternal(ISchemaElementLookup<? extends ISettingElement> settings) {
    }

    @Override
    protected void startInternal() {
        // Until this runs, toopleFactory and scanOpfactory are null, so createRelation depends on
        // the provider having been started.
        toopleFactory = getServiceHost().<IToopleFactory>getServiceType(IToopleFactory.class);
        scanOpfactory = new ScanOpFactoryCache();

        IPersistentNotificationService broker = getServiceHost().<IPersistentNotificationService>getServiceType(IPersistentNotificationService.class);
        // The scan factory keeps this broker instance for all reads, while createSubscription and
        // deleteSubscription look the broker up again on every call.
        scanOpfactory.getScanOpFactories().put(Constants.SystemSubscription,new SubscriptionScanFactory(broker));
    }

    @Override
     public Iterable<IProperty> getEntityColumns(String entityName) {
        throw new UnsupportedOperationException("SubscriptionProvider does not support dynamic schema generation");
     }

    public Iterable<IToople> createRelation(IStorageEntityReference entityReference, Iterable<IProperty> properties) {
        if( entityReference == null )
            throw new ArgumentNullException("entityReference");
        // Delegates to the cache that holds the factory registered in startInternal, passing the
        // requested properties as an array.
        return scanOpfactory.makeScanOperator(toopleFactory,entityReference,  IterableUtils.toArray(properties, IProperty.class));
    }

    public TypeInformation translateType(String type) {
        throw new NotImplementedException();
    }

    @Override
    public boolean storageSupportsCreate(IStorageElement storage) {
        return creators.containsKey(storage.getIdentity());
    }

    @Override
    public Map<String, Object> create(IStorageElement storage, Map<String, Object> columns) throws Throwable {
        // The lookup has no fallback: only identities for which storageSupportsCreate returns true
        // have a creator.
        return creators.get(storage.getIdentity()).process(columns);
    }

    @Override
    public boolean storageSupportsDelete(IStorageElement storage) {
        return deleters.containsKey(storage.getIdentity());
    }

    @Override
    public void delete(IStorageElement storage, Map<String, Object>[] keyColumnsList) {
        // Same dispatch as create: a deleter exists only for identities accepted by
        // storageSupportsDelete, and it receives the whole key array at once.
        deleters.get(storage.getIdentity()).invoke(keyColumnsList);
    }

    private Map<String, Object> createSubscription(Map<String, Object> columns) throws Throwable {
        IPersistentNotificationService broker = getServiceHost().<IPersistentNotificationService>getServiceType(IPersistentNotificationService.class);
        Subscription subscription = new Subscription();
        NetworkCredential credentials = null;

        // Query and EndpointAddress are mandatory. A null value for either throws
        // InvalidArgumentException before anything reaches the broker.
        Object query = columns.get(Constants.Query);
        if (query == null)
            throw new InvalidArgumentException("Must specify Query property to create a System.Subscription", ErrorCode.InvalidArguments);
        subscription.setQuery((String)query);

        Object endpointAddress = columns.get(Constants.EndpointAddress);
        if (endpointAddress == null)
            throw new InvalidArgumentException("Must specify endpointAddress property to create a System.Subscription", ErrorCode.InvalidArguments);
        subscription.setEndpointAddress((String)endpointAddress);

        // Description is optional and may remain null.
        Object description = columns.get(Constants.Description);
        subscription.setDescription((String)description);

        // Defaults to Certificate when the CredentialType column is absent, and in that case
        // credentials stay null.
        subscription.setCredentialType(getCredentialType(columns));

        // Only the Username credential type builds a NetworkCredential. Both the username and the
        // password must be non-empty strings, or the call fails before subscribing.
        if(subscription.getCredentialType() == CredentialType.Username) {
            Object username = columns.get(Constants.Username);
            if(StringUtils.isNullOrEmpty( (String)username))
                throw new InvalidArgumentException("Invalid or missing username for credentials.", ErrorCode.InvalidArguments);
            Object password = columns.get(Constants.Password);
            if(StringUtils.isNullOrEmpty((String)password))
                throw new InvalidArgumentException("Invalid or missing password for credentials.", ErrorCode.InvalidArguments);
            credentials = new NetworkCredential((String) username, (String)password);
        }


        subscription.setBinding(getBinding(columns));
        subscription.setDataFormat(getDataFormat(columns));

        // Checked after defaults are applied. With Binding NetTcp and no DataFormat column, the
        // format defaults to Xml and passes; any explicit format other than Xml is rejected.
        if (subscription.getBinding() ==TransportBinding.NetTcp && subscription.getDataFormat() != DataFormat.Xml)
               throw new InvalidArgumentException("NetTcp binding only supports sending data in XML", ErrorCode.InvalidArguments);

        // No tags are passed, so this entity has no way to set them.
        String id = broker.subscribe(subscription,credentials,null);

        final PropertyBag output = new PropertyBag();
        // The returned Id column is a UUID parsed from the broker's id string, so that string must
        // be in standard UUID form.
        output.put(Constants.Id, UUID.fromString(id));
        return output;
    }

    /**
     * Matches the column against the exact, case-sensitive enum constant name and defaults to Xml
     * when the column is absent. The value must be a String. An unknown name is turned into
     * UnsupportedOperationException.
     */
    private static DataFormat getDataFormat(Map<String, Object> columns) {
        DataFormat dataFormat = DataFormat.Xml;
        Object dataFormatObj = columns.get(Constants.DataFormat);
        if (dataFormatObj != null) {
            try {
                dataFormat = Enum.valueOf(DataFormat.class, (String)dataFormatObj);
            } catch ( IllegalArgumentException ex ) {
                throw new UnsupportedOperationException("Invalid value specified for DataFormat.");
            }
        }
        return dataFormat;
    }

    /**
     * Uses the same parsing rules as getDataFormat, with Soap1_1 as the default when no Binding
     * column is given.
     */
    private static TransportBinding getBinding(Map<String, Object> columns) {
        TransportBinding binding = TransportBinding.Soap1_1;
        Object bindingObj = columns.get(Constants.Binding);
        if (bindingObj != null) {
            try {
                binding = Enum.valueOf(TransportBinding.class, (String)bindingObj);
            } catch (IllegalArgumentException ex) {
                throw new UnsupportedOperationException("Invalid value specified for Binding.");
            }
        }
        return binding;
    }

    /**
     * Uses the same parsing rules, defaulting to Certificate. A lowercase value such as "username"
     * is rejected, because Enum.valueOf matches only the exact constant name Username.
     */
    private static CredentialType getCredentialType(Map<String, Object> columns) {
        CredentialType credentialType = CredentialType.Certificate;
        Object credentialTypeObj = columns.get(Constants.CredentialType);
        if (credentialTypeObj != null) {
            try {
                credentialType = Enum.valueOf(CredentialType.class, (String)credentialTypeObj);
            } catch ( IllegalArgumentException ex ) {
                throw new UnsupportedOperationException("Invalid value specified for CredentialType.");
            }
        }
        return credentialType;
    }

    /**
     * Unsubscribes each key map in array order using the string form of its Id, so a UUID value is
     * sent as its hyphenated text. Every map must contain an Id entry.
     */
    private void deleteSubscription(Map<String, Object>[] keyColumnsList) 
    {
        IPersistentNotificationService broker = getServiceHost().<IPersistentNotificationService>getServiceType(IPersistentNotificationService.class);

        for (int i = 0; i < keyColumnsList.length; i++)
        {
            Map<String, Object> keys = keyColumnsList[i];
            broker.unsubscribe(keys.get(Constants.Id).toString());
        }
    }

}
