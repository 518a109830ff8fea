package com.telletix.informationservice.changebroker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telletix.data.InvalidArgumentException;
import com.telletix.data.addons.PropertyBag;
import com.telletix.data.subscriptionswql.ast.ChangeSubscriptionQuery;
import com.telletix.data.util.IterableUtils;
import com.telletix.informationservice.InformationService;
import com.telletix.informationservice.TestApplication;
import com.telletix.informationservice.changebroker.util.SubscriptionInfo;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Subscriptions created through System.Subscription, indications reported through ReportIndication and
 * CrudProcessor, delivered to a local listener over Http and Soap1_1, kept as pending while it is down.
 */
@SpringBootTest(classes = TestApplication.class)
class ChangeBrokerTest {

	@Autowired
	InformationService informationService;

	@Autowired
	IChangeBrokerDAL dal;

	@Autowired
	ICredentialProvider credentialProvider;

	private final Map<String, BlockingQueue<String>> received = new ConcurrentHashMap<String, BlockingQueue<String>>();
	private final List<String> uris = new ArrayList<String>();
	private final List<UUID> ids = new ArrayList<UUID>();

	@Test
	void deliversMatchingIndicationsAndRetriesPendingOnes() throws Throwable {
		int downPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			downPort = socket.getLocalPort();
		}
		HttpServer server = listen(0);
		HttpServer revived = null;
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			String http = subscribe("SUBSCRIBE System.InstanceCreated WHERE SourceInstanceType = 'Test.Http'", base + "/http", "Http", "Username");
			String soap = subscribe("SUBSCRIBE System.InstanceModified WHERE SourceInstanceType = 'Test.Soap'", base + "/soap", "Soap1_1", "None");
			String changes = subscribe("SUBSCRIBE CHANGES TO System.Subscription INCLUDE FailedDeliveryAttempts, LastSuccessfulDelivery", base + "/changes", "Http", "None");
			assertThrows(InvalidArgumentException.class, () -> subscribe("SUBSCRIBE System.InstanceCreated WHERE", base + "/bad", "Http", "None"));
			String pending = subscribe("SUBSCRIBE System.InstanceDeleted", "http://127.0.0.1:" + downPort + "/pending", "Http", "None");

			JsonNode created = change("System.InstanceCreated", pending);
			assertEquals(0, created.get("FailedDeliveryAttempts").asInt());
			assertTrue(created.get("LastSuccessfulDelivery").isNull());

			report("System.InstanceModified", "Test.Http");
			report("System.InstanceCreated", "Test.Other");
			report("System.InstanceCreated", "Test.Http");
			String[] request = take("/http", 5).split("\n", 2);
			assertEquals("Basic dXNlcjpzZWNyZXQ=", request[0]);
			JsonNode json = new ObjectMapper().readTree(request[1]);
			assertEquals(http, json.get("subscriptionId").asText());
			assertEquals("System.InstanceCreated", json.get("indicationType").asText());
			assertEquals("Test.Http", json.get("indicationProperties").get("SourceInstanceType").asText());
			assertEquals("n", json.get("sourceInstanceProperties").get("Name").asText());

			report("System.InstanceModified", "Test.Soap");
			String envelope = take("/soap", 5);
			assertTrue(envelope.contains("<OnIndication xmlns=\"http://schemas.telletix.com/2007/08/informationservice\"><subscriptionId>"
				+ soap + "</subscriptionId><indicationType>System.InstanceModified</indicationType>"), envelope);
			assertTrue(envelope.contains("<key>SourceInstanceType</key><type>System.String</type><value>Test.Soap</value>"), envelope);
			Thread.sleep(500);
			assertNull(received.get("/http").poll(), "only the indication of the subscribed type that meets WHERE is delivered");

			report("System.InstanceDeleted", "Test.Pending");
			for (int i = 0; i < 50 && !dal.getPendingNotificationsForSubscription(UUID.fromString(pending)).iterator().hasNext(); i++)
				Thread.sleep(100);
			assertTrue(dal.getPendingNotificationsForSubscription(UUID.fromString(pending)).iterator().hasNext());
			revived = listen(downPort);
			assertTrue(take("/pending", 15).contains("\"SourceInstanceType\":\"Test.Pending\""));

			SubscriptionManager restarted = new SubscriptionManager(dal, credentialProvider);
			restarted.waitForInit();
			List<UUID> cached = new ArrayList<UUID>();
			for (SubscriptionInfo info : restarted.getCachedSubscriptions())
				cached.add(info.getId());
			assertTrue(cached.containsAll(ids));
			assertTrue(restarted.getSubscriptionQuery(changes) instanceof ChangeSubscriptionQuery);
			assertEquals("secret", credentialProvider.getCredential(http).getPassword());

			informationService.delete(uris.remove(uris.size() - 1)); // the pending one, created last
			assertNull(change("System.InstanceDeleted", pending).get("FailedDeliveryAttempts"));
		} finally {
			for (int i = uris.size() - 1; i >= 0; i--) // the CHANGES TO subscriber first: it would hear the others go
				informationService.delete(uris.get(i));
			server.stop(0);
			if (revived != null)
				revived.stop(0);
		}
		assertTrue(IterableUtils.toList(dal.getSubscriptions(ids)).isEmpty());
	}

	/** The source instance properties of the change of subscription id delivered to the CHANGES TO subscriber. */
	private JsonNode change(String indicationType, String id) throws Exception {
		JsonNode json;
		do
			json = new ObjectMapper().readTree(take("/changes", 5).split("\n", 2)[1]);
		while (!id.equals(json.get("sourceInstanceProperties").get("Id").asText()) || !indicationType.equals(json.get("indicationType").asText()));
		return json.get("sourceInstanceProperties");
	}

	private String subscribe(String query, String endpoint, String binding, String credentialType) throws Throwable {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("Query", query);
		properties.put("EndpointAddress", endpoint);
		properties.put("Binding", binding);
		properties.put("DataFormat", "Json");
		properties.put("CredentialType", credentialType);
		properties.put("Username", "user");
		properties.put("Password", "secret");
		String uri = informationService.create("System.Subscription", properties);
		uris.add(uri);
		ids.add(UUID.fromString(uri.substring(uri.lastIndexOf('=') + 1)));
		return ids.get(ids.size() - 1).toString();
	}

	private void report(String indicationType, String sourceInstanceType) throws Throwable {
		PropertyBag indicationProperties = new PropertyBag();
		indicationProperties.put("SourceInstanceType", sourceInstanceType);
		PropertyBag sourceInstanceProperties = new PropertyBag();
		sourceInstanceProperties.put("Name", "n");
		informationService.invoke("System.Indication", "ReportIndication", indicationType, indicationProperties, sourceInstanceProperties);
	}

	private HttpServer listen(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String request = exchange.getRequestHeaders().getFirst("Authorization") + "\n"
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			queue(exchange.getRequestURI().getPath()).add(request);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	private BlockingQueue<String> queue(String path) {
		return received.computeIfAbsent(path, p -> new LinkedBlockingQueue<String>());
	}

	private String take(String path, int seconds) throws InterruptedException {
		String request = queue(path).poll(seconds, TimeUnit.SECONDS);
		assertNotNull(request, "nothing delivered to " + path);
		return request;
	}
}
