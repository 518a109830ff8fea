/*
 * Builds a SOAP 1.1 OnIndication envelope by string concatenation, escaping every text value for
 * XML, and posts it with a SOAPAction header through HttpSubscriberProxy. The address and
 * credentials are fixed at construction and reused on each call.
 */
package com.telletix.informationservice.client.pubsub;

import com.telletix.informationservice.changebroker.clients.HttpSubscriberProxy;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import telletix.informationservice.contract.Dictionary;

/**
 * Sends OnIndication SOAP calls to a subscriber endpoint.
 */
public class NotificationSubscriberClient {

	private static final String NAMESPACE = "http://schemas.telletix.com/2007/08/informationservice";

	private final String address;
	private final String userName;
	private final String password;

	/**
	 * @param soapVersion only "1.1" reaches this client: DeliveryAgentFactory opens it for the Soap1_1 binding alone
	 */
	public NotificationSubscriberClient(String address, String userName, String password, String soapVersion) {
		this.address = address;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Posts the SOAP 1.1 OnIndication envelope, with basic auth when a user is given.
	 * @throws com.telletix.informationservice.CommunicationException when the endpoint cannot be reached or refuses the call
	 */
	public void onIndication(String subscriptionId, String indicationType, Dictionary indicationProperties,
			Dictionary sourceInstanceProperties) {
		// The envelope carries subscriptionId, indicationType, then the two property bags.
		// escapeXml turns characters such as & and < into entities, so an id a&b is sent as
		// a&amp;b.
		String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><OnIndication xmlns=\"" + NAMESPACE + "\">"
			+ "<subscriptionId>" + StringEscapeUtils.escapeXml(subscriptionId) + "</subscriptionId>"
			+ "<indicationType>" + StringEscapeUtils.escapeXml(indicationType) + "</indicationType>"
			+ toXml("indicationProperties", indicationProperties) + toXml("sourceInstanceProperties", sourceInstanceProperties)
			+ "</OnIndication></s:Body></s:Envelope>";
		HttpPost post = new HttpPost(address);
		// The SOAPAction value is the namespace followed by the contract and operation names,
		// wrapped in double quotes as SOAP 1.1 headers carry it.
		post.setHeader("SOAPAction", "\"" + NAMESPACE + "/NotificationSubscriber/OnIndication\"");
		// text/xml is the SOAP 1.1 content type; the UTF-8 charset makes the entity encode the
		// envelope bytes as UTF-8 and announce that charset.
		post.setEntity(new StringEntity(envelope, ContentType.create("text/xml", StandardCharsets.UTF_8)));
		HttpSubscriberProxy.post(post, userName, password);
	}

	/**
	 * Each item becomes an item element with key, type and value in the propertybag namespace;
	 * String.valueOf turns a null value into the text null.
	 */
	private static String toXml(String element, Dictionary properties) {
		StringBuilder xml = new StringBuilder("<").append(element).append('>');
		for (Dictionary.Item item : properties.getItem())
			xml.append("<item xmlns=\"").append(NAMESPACE).append("/propertybag\"><key>").append(StringEscapeUtils.escapeXml(item.getKey()))
				.append("</key><type>").append(StringEscapeUtils.escapeXml(item.getType()))
				.append("</type><value>").append(StringEscapeUtils.escapeXml(String.valueOf(item.getValue()))).append("</value></item>");
		return xml.append("</").append(element).append('>').toString();
	}
}
