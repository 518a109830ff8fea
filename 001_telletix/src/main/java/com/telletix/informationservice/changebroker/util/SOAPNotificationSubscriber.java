/*
 * Sends an indication over SOAP through NotificationSubscriberClient, first converting the
 * indication and source-instance maps into the contract's Dictionary type. Each map entry becomes
 * an item that carries its key, its value and a .NET type name.
 */
package com.telletix.informationservice.changebroker.util;

import com.telletix.data.util.DateTimeHelper;
import com.telletix.data.util.TypeUtils;
import com.telletix.informationservice.client.pubsub.NotificationSubscriberClient;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.UUID;

import telletix.informationservice.contract.Dictionary;

public class SOAPNotificationSubscriber{
    private NotificationSubscriberClient client;
    
    public SOAPNotificationSubscriber(String address, String user, String pass, String soapVersion){
        client = new NotificationSubscriberClient(address, user, pass, soapVersion);
    }

    /**
     * Either map may be null; a null map is sent as an empty Dictionary.
     */
    public void onIndication(String subscriptionId, String indicationType, Map<String, Object> indicationProperties, Map<String, Object> sourceInstanceProperties){
        client.onIndication(
                subscriptionId, 
                indicationType, 
                convertMapToPropertyBag(indicationProperties), 
                convertMapToPropertyBag(sourceInstanceProperties));
    }

    private Dictionary convertMapToPropertyBag(Map<String, Object> map){
         Dictionary propertyBag = new Dictionary();
         
         // Null or empty input gives an empty Dictionary, never null.
         if(map == null || map.isEmpty()){
              return propertyBag;
         }
         
         for(Map.Entry<String, Object> entry : map.entrySet()){
             String key = entry.getKey();
             Object value = entry.getValue();
             
             // nested maps are not sent
             if(value instanceof Map){
            	 continue;
             }
             
             // A null value keeps a null type name and is sent as a null value.
             String typeName = value == null ? null : TypeUtils.getDotNetType(value.getClass());
             
        	 Dictionary.Item item = new Dictionary.Item();
        	 item.setKey(key);
        	 // Dates and UUIDs are sent as strings with fixed .NET type names that replace the
        	 // name looked up above; a UUID, for example, becomes its hyphenated text with type
        	 // System.Guid.
        	 if(value instanceof ZonedDateTime) {
        		 value = DateTimeHelper.toIsoOffsetFormat((ZonedDateTime)value);
        		 typeName = "System.DateTime";
        	 } else if(value instanceof UUID){
        		 value = ((UUID)value).toString();
        		 typeName = "System.Guid";
        	 }
        	 
        	 item.setValue(value);
        	 item.setType(typeName);
        	 propertyBag.getItem().add(item);
             }
         return propertyBag;
       }
}
