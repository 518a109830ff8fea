/*
 * Sends notifications as HTTP POST requests. openNewConnection stores the endpoint and credentials
 * and registers the proxy as the subscriber. onIndication then builds the JSON body and passes it
 * to the static post method. The mapper and HTTP client are static, so every instance and every
 * direct caller of post shares them. onIndication needs openNewConnection to have run first;
 * otherwise the endpoint is null and building the HttpPost fails.
 */
package com.telletix.informationservice.changebroker.clients;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.std.NullSerializer;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.telletix.data.addons.PropertyBag;
import com.telletix.data.query.DBNull;
import com.telletix.informationservice.CommunicationException;
import com.telletix.informationservice.changebroker.pubsub.INotificationSubscriber;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;
import com.telletix.informationservice.changebroker.util.DeliveryAgent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Delivers notifications as a JSON POST of subscriptionId, indicationType, indicationProperties and
 * sourceInstanceProperties to the endpoint of the subscription, with basic auth when it has credentials.
 */
public class HttpSubscriberProxy implements INotificationSubscriber, ISubscriberProxy {

    /**
     * DBNull values are written as JSON null. Disabling WRITE_DATES_AS_TIMESTAMPS makes
     * JavaTimeModule write java.time values as ISO text instead of numbers.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule().addSerializer(DBNull.class, NullSerializer.instance))
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    /**
     * createSystem picks up JVM system properties such as proxy settings. This one client serves
     * all requests, and the class never closes it.
     */
    private static final CloseableHttpClient client = HttpClients.createSystem();

    private String endPointAddress;
    private NetworkCredential credentials;

    @Override
    public void openNewConnection(DeliveryAgent.NewConnectionInfo newConnectionInfo) {
        endPointAddress = newConnectionInfo.endPointAddress;
        credentials = newConnectionInfo.credentials;
        newConnectionInfo.subscriber = this;
    }

    @Override
    public void onIndication(String subscriptionId, String indicationType, PropertyBag indicationProperties,
                             PropertyBag sourceInstanceProperties) {
        // LinkedHashMap keeps the JSON keys in insertion order: subscriptionId, indicationType,
        // indicationProperties, then sourceInstanceProperties.
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("subscriptionId", subscriptionId);
        body.put("indicationType", indicationType);
        body.put("indicationProperties", indicationProperties);
        body.put("sourceInstanceProperties", sourceInstanceProperties);
        HttpPost post = new HttpPost(endPointAddress);
        try {
            // Jackson's checked IOException is rethrown as an unchecked IllegalArgumentException,
            // so onIndication declares no checked exception.
            post.setEntity(new StringEntity(mapper.writeValueAsString(body), ContentType.APPLICATION_JSON));
        } catch (IOException e) {
            throw new IllegalArgumentException("The notification cannot be written as JSON", e);
        }
        // With no credentials both values are null, and post then adds no Authorization header.
        post(post, credentials == null ? null : credentials.getUserName(), credentials == null ? null : credentials.getPassword());
    }

    /**
     * Sends the request, with basic auth when a user is given.
     * @throws CommunicationException when the endpoint cannot be reached or answers other than 2xx
     */
    public static void post(HttpPost post, String userName, String password) {
        // The header is added only when userName is non-null; a null password becomes the text
        // "null" through concatenation. For example, user "a" with password "b" encodes "a:b" and
        // sends "Basic YTpi". setHeader replaces any Authorization header already on the request.
        if (userName != null)
            post.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.encodeBase64String((userName + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // try-with-resources closes the response whether the status check passes or throws.
        try (CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            // Only 200 to 299 counts as delivered. A 204 passes, while a 301, 404 or 500 throws
            // with the URI and status line.
            if (status < 200 || status > 299)
                throw new CommunicationException(post.getURI() + " answered " + response.getStatusLine());
        } catch (IOException e) {
            // Network and protocol failures are wrapped in CommunicationException along with the
            // target URI.
            throw new CommunicationException("Could not reach " + post.getURI(), e);
        }
    }
}
