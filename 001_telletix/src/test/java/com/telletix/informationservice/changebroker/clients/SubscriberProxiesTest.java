package com.telletix.informationservice.changebroker.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telletix.data.addons.PropertyBag;
import com.telletix.informationservice.CommunicationException;
import com.telletix.informationservice.changebroker.TransportBinding;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;
import com.telletix.informationservice.changebroker.util.DeliveryAgent.NewConnectionInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SubscriberProxiesTest {

	@Test
	void postsJsonAndSoapAndRaisesWhenRefused() throws Exception {
		List<String> requests = new ArrayList<String>();
		AtomicInteger status = new AtomicInteger(200);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + exchange.getRequestHeaders().getFirst("SOAPAction")
				+ "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(status.get(), -1);
			exchange.close();
		});
		server.start();
		try {
			UUID id = UUID.randomUUID();
			PropertyBag properties = new PropertyBag();
			properties.put("IndicationTime", ZonedDateTime.parse("2020-01-02T03:04:05Z"));
			properties.put("Id", id);
			NewConnectionInfo http = new NewConnectionInfo();
			http.endPointAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/json";
			http.credentials = new NetworkCredential("user", "secret");
			new HttpSubscriberProxy().openNewConnection(http);
			http.subscriber.onIndication("sub", "System.InstanceCreated", properties, null);
			String[] request = requests.get(0).split("\n", 2);
			assertEquals("Basic dXNlcjpzZWNyZXQ= null", request[0]);
			JsonNode json = new ObjectMapper().readTree(request[1]);
			assertEquals("sub", json.get("subscriptionId").asText());
			assertEquals("System.InstanceCreated", json.get("indicationType").asText());
			assertEquals("2020-01-02T03:04:05Z", json.get("indicationProperties").get("IndicationTime").asText());
			assertEquals(id.toString(), json.get("indicationProperties").get("Id").asText());
			assertTrue(json.get("sourceInstanceProperties").isNull());

			NewConnectionInfo soap = new NewConnectionInfo();
			soap.endPointAddress = http.endPointAddress;
			soap.binding = TransportBinding.Soap1_1;
			new DefaultSubscriberProxy().openNewConnection(soap);
			soap.subscriber.onIndication("sub", "System.InstanceCreated", properties, properties);
			request = requests.get(1).split("\n", 2);
			assertEquals("null \"http://schemas.telletix.com/2007/08/informationservice/NotificationSubscriber/OnIndication\"", request[0]);
			String item = "<item xmlns=\"http://schemas.telletix.com/2007/08/informationservice/propertybag\"><key>Id</key><type>System.Guid</type><value>"
				+ id + "</value></item>";
			assertTrue(request[1].startsWith("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<OnIndication xmlns=\"http://schemas.telletix.com/2007/08/informationservice\"><subscriptionId>sub</subscriptionId>"
				+ "<indicationType>System.InstanceCreated</indicationType><indicationProperties>"), request[1]);
			assertTrue(request[1].indexOf(item) < request[1].indexOf("<sourceInstanceProperties>")
				&& request[1].lastIndexOf(item) > request[1].indexOf("<sourceInstanceProperties>")
				&& request[1].endsWith("</sourceInstanceProperties></OnIndication></s:Body></s:Envelope>"), request[1]);

			status.set(500);
			assertThrows(CommunicationException.class, () -> http.subscriber.onIndication("sub", "System.InstanceCreated", properties, null));
			assertThrows(CommunicationException.class, () -> soap.subscriber.onIndication("sub", "System.InstanceCreated", properties, null));
		} finally {
			server.stop(0);
		}
	}
}
