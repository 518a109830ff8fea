/*
 * Starts a JDK HttpServer on a free loopback port that queues each request body and answers with a
 * status code held in a shared AtomicInteger, then drives two subscriber proxies against it. The
 * HTTP proxy's JSON body is parsed to check that a ZonedDateTime and a UUID from the PropertyBag
 * arrive as plain text. The SOAP 1.1 proxy's body is checked to still name a key whose value is
 * null. Switching the shared status to 500 then makes both proxies' onIndication calls raise
 * CommunicationException.
 */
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
import com.telletix.informationservice.changebroker.util.DeliveryAgent.NewConnectionInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SubscriberProxiesTest {

	@Test
	void writesTimesAndGuidsAsTextAndRaisesOnNon2xx() throws Exception {
		// take() blocks until the server thread has queued a body, so each assertion waits for its
		// request; the handler queues bodies of failing requests too, which the capacity of 10
		// absorbs.
		BlockingQueue<byte[]> bodies = new ArrayBlockingQueue<byte[]>(10);
		// Read by the handler on every request, so changing it later affects the connections that
		// are already open.
		AtomicInteger status = new AtomicInteger(204);
		// Port 0 lets the operating system pick a free port, which is read back from getAddress
		// when the endpoint URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(exchange.getRequestBody().readAllBytes());
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status.get(), -1);
			exchange.close();
		});
		server.start();
		try {
			UUID id = UUID.randomUUID();
			PropertyBag properties = new PropertyBag();
			properties.put("IndicationTime", ZonedDateTime.parse("2020-01-02T03:04:05Z"));
			properties.put("Id", id);
			// A null value, whose key must still appear in the SOAP output.
			properties.put("Missing", null);
			NewConnectionInfo http = new NewConnectionInfo();
			http.endPointAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// openNewConnection is expected to fill in the subscriber field that the next line
			// calls.
			new HttpSubscriberProxy().openNewConnection(http);
			http.subscriber.onIndication("sub", "System.InstanceCreated", properties, null);
			JsonNode json = new ObjectMapper().readTree(bodies.take()).get("indicationProperties");
			assertEquals("2020-01-02T03:04:05Z", json.get("IndicationTime").textValue());
			assertEquals(id.toString(), json.get("Id").textValue());

			NewConnectionInfo soap = new NewConnectionInfo();
			soap.endPointAddress = http.endPointAddress;
			// Only this connection sets a binding, which selects SOAP 1.1; the HTTP connection
			// leaves it unset.
			soap.binding = TransportBinding.Soap1_1;
			new DefaultSubscriberProxy().openNewConnection(soap);
			soap.subscriber.onIndication("sub", "System.InstanceCreated", properties, null);
			assertTrue(new String(bodies.take(), StandardCharsets.UTF_8).contains("<key>Missing</key>"));
			// Every later request gets 500, so the two subscribers opened above are reused to
			// observe the failure.
			status.set(500);
			assertThrows(CommunicationException.class, () -> http.subscriber.onIndication("sub", "System.InstanceCreated", properties, null));
			assertThrows(CommunicationException.class, () -> soap.subscriber.onIndication("sub", "System.InstanceCreated", properties, null));
		} finally {
			server.stop(0);
		}
	}
}
