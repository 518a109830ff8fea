/*
 * Exercises the change broker through InformationService and the test application's database, with
 * JDK HttpServer listeners standing in for subscriber endpoints. listen stores each request's
 * Authorization header and body, one line apart, in a queue per path, and take waits on that queue
 * with a timeout. subscribe and report go through the service, and change filters the CHANGES TO
 * feed down to one subscription. The remaining tests build SubscriptionManager,
 * NotificationManager, PendingNotificationDeliveryAgent, SubscriptionAuthorizationManager and
 * TaskQueue directly to pin their behaviour on shutdown, failed init, failed save, cache
 * invalidation and queueing.
 */
package com.telletix.informationservice.changebroker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telletix.data.InvalidArgumentException;
import com.telletix.data.InvalidOperationException;
import com.telletix.data.addons.ISubscriptionAuthorizationPersister;
import com.telletix.data.addons.PropertyBag;
import com.telletix.data.addons.accesscontrol.ClaimSet;
import com.telletix.data.subscriptionswql.ast.ChangeSubscriptionQuery;
import com.telletix.data.util.IterableUtils;
import com.telletix.informationservice.InformationService;
import com.telletix.informationservice.TestApplication;
import com.telletix.informationservice.changebroker.util.FailedSubscriptions;
import com.telletix.informationservice.changebroker.util.IDeliveryAgent;
import com.telletix.informationservice.changebroker.util.PendingNotificationDeliveryAgent;
import com.telletix.informationservice.changebroker.util.SubscriptionInfo;
import com.telletix.informationservice.changebroker.util.TaskQueue;
import com.telletix.security.ServiceSecurityContext;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Subscriptions created through System.Subscription, indications reported through ReportIndication and
 * CrudProcessor, delivered to a local listener over Http and Soap1_1, kept as pending while it is down;
 * and the broker's parts on shutdown, failure and contention.
 */
@SpringBootTest(classes = TestApplication.class)
class ChangeBrokerTest {

	@Autowired
	InformationService informationService;

	@Autowired
	IChangeBrokerDAL dal;

	@Autowired
	ICredentialProvider credentialProvider;

	/**
	 * Keyed by request path. Listener threads fill it and the test thread reads it, hence the
	 * concurrent map and blocking queues.
	 */
	private final Map<String, BlockingQueue<String>> received = new ConcurrentHashMap<String, BlockingQueue<String>>();
	/**
	 * Service URIs of the subscriptions made by subscribe, in creation order. ids holds the same
	 * subscriptions' ids at the same positions.
	 */
	private final List<String> uris = new ArrayList<String>();
	private final List<UUID> ids = new ArrayList<UUID>();

	@Test
	void deliversMatchingIndicationsAndRetriesPendingOnes() throws Throwable {
		// Binding port 0 finds a free port; closing the socket leaves nothing listening there
		// until the listener is revived further down.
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
			// This subscriber hears creation, change and deletion of System.Subscription instances
			// themselves, including their delivery counters, which change reads.
			String changes = subscribe("SUBSCRIBE CHANGES TO System.Subscription INCLUDE FailedDeliveryAttempts, LastSuccessfulDelivery", base + "/changes", "Http", "None");
			// Create refuses the unfinished WHERE, and subscribe adds to uris only after a
			// successful create, so nothing is recorded for it.
			assertThrows(InvalidArgumentException.class, () -> subscribe("SUBSCRIBE System.InstanceCreated WHERE", base + "/bad", "Http", "None"));
			// Created last, so it is the final entry of uris, which the delete further down relies
			// on.
			String pending = subscribe("SUBSCRIBE System.InstanceDeleted", "http://127.0.0.1:" + downPort + "/pending", "Http", "None");

			// The new pending subscription shows up on the changes feed with no failures and no
			// successful delivery yet.
			JsonNode created = change("System.InstanceCreated", pending);
			assertEquals(0, created.get("FailedDeliveryAttempts").asInt());
			assertTrue(created.get("LastSuccessfulDelivery").isNull());

			// The first report has the wrong type and the second the wrong SourceInstanceType, so
			// only the third reaches /http; the empty poll further down confirms it.
			report("System.InstanceModified", "Test.Http");
			report("System.InstanceCreated", "Test.Other");
			report("System.InstanceCreated", "Test.Http");
			// The listener puts the Authorization header on the first line. The limit of 2 keeps
			// any newlines inside the body.
			String[] request = take("/http", 5).split("\n", 2);
			// The Username credential type leads to a Basic header built from the subscription's
			// stored username and password, compared here with fixed text.
			assertEquals("Basic dXNlcjpzZWNyZXQ=", request[0]);
			JsonNode json = new ObjectMapper().readTree(request[1]);
			assertEquals(http, json.get("subscriptionId").asText());
			assertEquals("System.InstanceCreated", json.get("indicationType").asText());
			assertEquals("Test.Http", json.get("indicationProperties").get("SourceInstanceType").asText());
			// "n" is the Name that report puts in the source instance properties.
			assertEquals("n", json.get("sourceInstanceProperties").get("Name").asText());

			report("System.InstanceModified", "Test.Soap");
			String envelope = take("/soap", 5);
			// The Soap1_1 subscription gets an OnIndication envelope with the subscription id and
			// indication type, and bag entries written as key, type and value.
			assertTrue(envelope.contains("<OnIndication xmlns=\"http://schemas.telletix.com/2007/08/informationservice\"><subscriptionId>"
				+ soap + "</subscriptionId><indicationType>System.InstanceModified</indicationType>"), envelope);
			assertTrue(envelope.contains("<key>SourceInstanceType</key><type>System.String</type><value>Test.Soap</value>"), envelope);
			// Leaves time for any wrongly matched earlier report to arrive before checking that
			// the /http queue is empty.
			Thread.sleep(500);
			assertNull(received.get("/http").poll(), "only the indication of the subscribed type that meets WHERE is delivered");

			report("System.InstanceDeleted", "Test.Pending");
			// Polls up to 50 times every 100 ms, about five seconds, until the failed delivery has
			// left a pending notification.
			for (int i = 0; i < 50 && !dal.getPendingNotificationsForSubscription(UUID.fromString(pending)).iterator().hasNext(); i++)
				Thread.sleep(100);
			assertTrue(dal.getPendingNotificationsForSubscription(UUID.fromString(pending)).iterator().hasNext());
			// A listener now takes the dead port, and the retried pending delivery must arrive
			// within 15 seconds.
			revived = listen(downPort);
			assertTrue(take("/pending", 15).contains("\"SourceInstanceType\":\"Test.Pending\""));

			// A fresh manager loads from the same DAL. Its cache must hold every subscription made
			// here, and the CHANGES TO query must parse back into a ChangeSubscriptionQuery.
			SubscriptionManager restarted = new SubscriptionManager(dal, credentialProvider);
			restarted.waitForInit();
			List<UUID> cached = new ArrayList<UUID>();
			for (SubscriptionInfo info : restarted.getCachedSubscriptions())
				cached.add(info.getId());
			assertTrue(cached.containsAll(ids));
			assertTrue(restarted.getSubscriptionQuery(changes) instanceof ChangeSubscriptionQuery);
			// The credential is stored under the subscription id's text.
			assertEquals("secret", credentialProvider.getCredential(http).getPassword());

			informationService.delete(uris.remove(uris.size() - 1)); // the pending one, created last
			// The deletion event's properties on the changes feed carry no FailedDeliveryAttempts
			// value.
			assertNull(change("System.InstanceDeleted", pending).get("FailedDeliveryAttempts"));
		} finally {
			// If the test failed before the pending subscription was removed, it is still last in
			// uris and is deleted first.
			for (int i = uris.size() - 1; i >= 0; i--) // the CHANGES TO subscriber first: it would hear the others go
				informationService.delete(uris.get(i));
			server.stop(0);
			if (revived != null)
				revived.stop(0);
		}
		// Every id recorded must be gone from the database after these deletes.
		assertTrue(IterableUtils.toList(dal.getSubscriptions(ids)).isEmpty());
	}

	@Test
	void keepsNotificationsPendingOnceShutDown() throws Exception {
		HttpServer server = listen(0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Neither subscription goes through the service. They exist only as SubscriptionInfo for
		// notify.
		SubscriptionInfo first = info(base + "/first"), second = info(base + "/second");
		NotificationManager manager = new NotificationManager(dal, new SubscriptionManager(dal, credentialProvider), credentialProvider);
		try {
			// Init runs in the background, so this waits up to 100 × 50 ms, five seconds, for it.
			for (int i = 0; i < 100 && !manager.isInit(); i++)
				Thread.sleep(50);
			manager.shutdown();
			manager.notify(first, "System.InstanceCreated", new PropertyBag(), null);
			manager.notify(second, "System.InstanceCreated", new PropertyBag(), null);
			// After shutdown, the notification for second is stored as exactly one pending row
			// instead of being sent. The outcome for first is not checked.
			assertEquals(1, IterableUtils.toList(dal.getPendingNotificationsForSubscription(second.getId())).size());
		} finally {
			server.stop(0);
			dal.deleteSubscription(first.getId().toString());
			dal.deleteSubscription(second.getId().toString());
		}
	}

	@Test
	void pendingNotificationsStayWhenShutDownOrRefused() throws Exception {
		// Port 1 on loopback; the refusing agent below never contacts it.
		SubscriptionInfo subscription = info("http://127.0.0.1:1/");
		PendingNotification pending = new PendingNotification();
		pending.setSubscriptionId(subscription.getId());
		pending.setIndicationType("System.InstanceCreated");
		// The pending row holds its properties as XML from the same serializer that SerializerTest
		// checks.
		pending.setIndicationProperties(Serializer.XMLSerializer.objectToXml(PropertyBag.class, new PropertyBag()));
		pending.setCreated(new Date());
		dal.insertPendingNotification(pending);
		// The subscription starts out already marked as failed.
		FailedSubscriptions failed = new FailedSubscriptions(dal);
		failed.add(subscription);
		IDeliveryAgent refusing = new IDeliveryAgent() {
			public boolean deliver(SubscriptionInfo s, String type, PropertyBag properties, PropertyBag source) {
				return false;
			}

			public boolean ensureEndpointIsListening(SubscriptionInfo s) {
				return true;
			}
		};
		try {
			// With a permit free, a refused delivery is not reported as queued. With no permits,
			// the delivery result is false.
			assertFalse(new PendingNotificationDeliveryAgent(dal, failed, refusing, new Semaphore(1)).deliver(subscription).isQueued());
			// In both cases the subscription stays marked failed and its single pending row is not
			// consumed.
			assertFalse(new PendingNotificationDeliveryAgent(dal, failed, refusing, new Semaphore(0)).deliver(subscription).getDeliveryResult());
			assertTrue(failed.contains(subscription.getId()));
			assertEquals(1, IterableUtils.toList(dal.getPendingNotificationsForSubscription(subscription.getId())).size());
		} finally {
			dal.deleteSubscription(subscription.getId().toString());
		}
	}

	@Test
	void managersAreNotInitializedWhenTheirInitFails() throws Exception {
		// Every DAL call throws an Error, so both managers' init fails.
		IChangeBrokerDAL down = (IChangeBrokerDAL) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IChangeBrokerDAL.class },
			(proxy, method, args) -> { throw new Error("database down"); });
		SubscriptionManager subscriptionManager = new SubscriptionManager(down, credentialProvider);
		NotificationManager manager = new NotificationManager(down, subscriptionManager, credentialProvider);
		// Gives the background init a second to fail.
		Thread.sleep(1000);
		assertFalse(subscriptionManager.isInit());
		// notify on a manager whose init failed throws InvalidOperationException rather than
		// queuing.
		assertThrows(InvalidOperationException.class, () -> manager.notify(info("http://127.0.0.1:1/"), "System.InstanceCreated", new PropertyBag(), null));
	}

	@Test
	void keepsNoSubscriptionThatCouldNotBeSaved() {
		SubscriptionManager manager = new SubscriptionManager(dal, credentialProvider);
		manager.waitForInit();
		Subscription subscription = new Subscription();
		subscription.setQuery("SUBSCRIBE System.InstanceCreated");
		// The overlong endpoint makes the save fail, after which the manager's cache must not hold
		// this subscription.
		subscription.setEndpointAddress("http://127.0.0.1/" + "x".repeat(2048)); // longer than its column
		assertThrows(RuntimeException.class, () -> manager.addSubscription(subscription, null, new String[0]));
		for (SubscriptionInfo info : manager.getCachedSubscriptions())
			assertFalse(info.getId().equals(subscription.getId()));
	}

	@Test
	void invalidationWaitsForATokenBeingResolved() throws Exception {
		// resolving signals that the slow token's lookup has started; release lets that lookup
		// finish.
		CompletableFuture<Void> resolving = new CompletableFuture<Void>(), release = new CompletableFuture<Void>();
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		SubscriptionAuthorizationManager manager = new SubscriptionAuthorizationManager(new ISubscriptionAuthorizationPersister() {
			public String getSubscriptionAuthorizationToken(ServiceSecurityContext context) {
				return null;
			}

			public ClaimSet getNotificationAuthorizationClaimSet(String token) {
				asked.add(token);
				if (token.equals("slow")) {
					resolving.complete(null);
					release.join();
				}
				return null;
			}
		});
		// Resolves "cached" once. asked records each lookup that reaches the persister.
		manager.getNotificationAccessControlResolver("cached");
		new Thread(() -> manager.getNotificationAccessControlResolver("slow")).start();
		resolving.get();
		// The invalidation starts while "slow" is still resolving, and join(500) gives it time to
		// run ahead. Completing release then lets both finish.
		Thread invalidation = new Thread(() -> manager.invalidateCache("cached"));
		invalidation.start();
		invalidation.join(500);
		release.complete(null);
		invalidation.join();
		manager.getNotificationAccessControlResolver("cached");
		// "cached" is asked a second time, so the invalidation removed it. "slow" is asked only
		// once.
		assertEquals(Arrays.asList("cached", "slow", "cached"), asked);
	}

	@Test
	void taskQueueQueuesWhileItsWorkersAreBusy() throws Exception {
		CompletableFuture<Void> release = new CompletableFuture<Void>();
		CountDownLatch done = new CountDownLatch(12);
		// A single worker blocks on release until all 12 items are added, so the rest have to wait
		// in the queue. Once released, all 12 must finish within five seconds.
		TaskQueue<Integer> queue = new TaskQueue<Integer>(1, item -> { release.join(); done.countDown(); });
		for (int i = 0; i < 12; i++)
			queue.add(i);
		release.complete(null);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Stops the queue's worker after the test.
		queue.cancel();
	}

	/**
	 * Builds an unsaved SubscriptionInfo with a random id, Http binding and no credentials.
	 */
	private static SubscriptionInfo info(String endpoint) {
		SubscriptionInfo info = new SubscriptionInfo();
		info.setId(UUID.randomUUID());
		info.setEndpointAddress(endpoint);
		info.setBinding(TransportBinding.Http);
		info.setCredentialType(CredentialType.None);
		return info;
	}

	/** The source instance properties of the change of subscription id delivered to the CHANGES TO subscriber. */
	private JsonNode change(String indicationType, String id) throws Exception {
		// Discards feed entries until one has both this id and this type. Each take waits up to
		// five seconds and fails the test if nothing arrives.
		JsonNode json;
		do
			json = new ObjectMapper().readTree(take("/changes", 5).split("\n", 2)[1]);
		while (!id.equals(json.get("sourceInstanceProperties").get("Id").asText()) || !indicationType.equals(json.get("indicationType").asText()));
		return json.get("sourceInstanceProperties");
	}

	/**
	 * Username and Password are sent for every credential type. They matter only where the type is
	 * Username.
	 */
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
		// The id is the text after the URI's last '=', so for a URI ending in "Id=<uuid>" it is
		// the uuid.
		ids.add(UUID.fromString(uri.substring(uri.lastIndexOf('=') + 1)));
		return ids.get(ids.size() - 1).toString();
	}

	private void report(String indicationType, String sourceInstanceType) throws Throwable {
		PropertyBag indicationProperties = new PropertyBag();
		indicationProperties.put("SourceInstanceType", sourceInstanceType);
		PropertyBag sourceInstanceProperties = new PropertyBag();
		sourceInstanceProperties.put("Name", "n");
		// Invokes ReportIndication on System.Indication with the type and both bags as its
		// arguments.
		informationService.invoke("System.Indication", "ReportIndication", indicationType, indicationProperties, sourceInstanceProperties);
	}

	private HttpServer listen(int port) throws Exception {
		// Binds on loopback only. Port 0 picks a free port; a given port revives the dead
		// endpoint.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// With no Authorization header, string concatenation writes "null" on the first line.
			String request = exchange.getRequestHeaders().getFirst("Authorization") + "\n"
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			queue(exchange.getRequestURI().getPath()).add(request);
			// Answers 200 with no body, since -1 means no response length.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	private BlockingQueue<String> queue(String path) {
		// The queue is created on first use by either side, so take can start waiting before
		// anything arrives.
		return received.computeIfAbsent(path, p -> new LinkedBlockingQueue<String>());
	}

	private String take(String path, int seconds) throws InterruptedException {
		String request = queue(path).poll(seconds, TimeUnit.SECONDS);
		assertNotNull(request, "nothing delivered to " + path);
		return request;
	}
}
