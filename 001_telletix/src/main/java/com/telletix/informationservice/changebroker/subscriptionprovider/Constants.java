/*
 * Holds the System.Subscription entity name and the column names that SubscriptionProvider reads
 * from create and delete input maps. The class is abstract and its constructor is private, so it
 * cannot be instantiated.
 */
package com.telletix.informationservice.changebroker.subscriptionprovider;

public abstract class Constants {

    //entity and property names
    public static final String SystemSubscription = "System.Subscription";
    public static final String Id = "Id";
    public static final String Query = "Query";
    public static final String EndpointAddress = "EndpointAddress";
    public static final String Description = "Description";
    public static final String Username = "Username";
    public static final String Password = "Password";
    public static final String CredentialType = "CredentialType";
    public static final String DataFormat = "DataFormat";
    public static final String Binding = "Binding";


    private Constants() {
        //Not allowed
    }
}
