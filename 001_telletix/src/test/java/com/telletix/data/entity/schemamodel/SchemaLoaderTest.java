/*
 * Runs the schema loader inside a Spring Boot test context along three paths. A schema file
 * dropped into the watched directory reloads the endpoint, so the new entity, its inherited verb
 * and a subscription on it all work. Resolving a schema full of faulty declarations reports each
 * fault yet keeps the valid entities. An endpoint whose first load failed still picks up a later
 * valid file. Waits on the directory watcher use bounded polling loops.
 */
package com.telletix.data.entity.schemamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telletix.data.addons.PropertyBag;
import com.telletix.data.entity.mapping.IMappingFragment;
import com.telletix.data.query.IDataProviderFactory;
import com.telletix.data.query.expressions.IExpressionFactory;
import com.telletix.informationservice.EndpointInfo;
import com.telletix.informationservice.InformationService;
import com.telletix.informationservice.InformationServiceHost;
import com.telletix.informationservice.TestApplication;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = TestApplication.class)
class SchemaLoaderTest {

	/**
	 * Static because the DynamicPropertySource method below is static and runs before the Spring
	 * context starts; the first test writes into this same directory.
	 */
	@TempDir
	static Path schemaDirectory;

	@DynamicPropertySource
	static void schemaDirectories(DynamicPropertyRegistry registry) {
		registry.add("telletix.schema-directories", () -> schemaDirectory.toString());
	}

	@Autowired
	InformationService informationService;

	@Autowired
	ISchemaLoader schemaLoader;

	@Autowired
	IDataProviderFactory dataProviderFactory;

	@Autowired
	IExpressionFactory expressionFactory;

	@Autowired
	ApplicationContext applicationContext;

	@Test
	void schemaFileAddedToDirectoryReloadsEndpoint() throws Throwable {
		// The new entity derives from System.Indication, and the assertions below expect it to
		// gain that type's ReportIndication verb once loaded.
		Files.writeString(schemaDirectory.resolve("Test.xml"), "<schema><namespace name='System' provider='indicationsProvder'>"
			+ "<entity name='TestIndication' baseType='System.Indication'/></namespace></schema>");
		// Polls up to 100 times at 100 ms, about ten seconds, until the reload shows the entity;
		// the next assertion fails if it never does.
		for (int i = 0; i < 100 && informationService.getEndpointInfo().getSchema().getEntity("System.TestIndication") == null; i++)
			Thread.sleep(100);
		assertNotNull(informationService.getEndpointInfo().getSchema().getEntity("System.TestIndication"));
		assertNotNull(informationService.getVerbs().getVerbContext("System.TestIndication", "ReportIndication"));

		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// Port 0 lets the system pick a free port; the handler queues each request body and
		// answers 200 with -1, meaning no response body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		Map<String, Object> subscription = new HashMap<String, Object>();
		subscription.put("Query", "SUBSCRIBE System.TestIndication");
		subscription.put("EndpointAddress", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		subscription.put("Binding", "Http");
		subscription.put("CredentialType", "None");
		String uri = informationService.create("System.Subscription", subscription);
		try {
			informationService.invoke("System.Indication", "ReportIndication", "System.TestIndication", new PropertyBag(), new PropertyBag());
			// Waits at most five seconds; poll returns null if no notification arrived, which the
			// next assertion reports.
			String notification = received.poll(5, TimeUnit.SECONDS);
			assertNotNull(notification, "the change broker matches an indication type added by the reload");
			assertTrue(notification.contains("\"indicationType\":\"System.TestIndication\""), notification);
		} finally {
			// Deleted in finally so a failing assertion leaves no subscription behind to receive
			// later indications.
			informationService.delete(uri);
			server.stop(0);
		}
	}

	@Test
	void resolveReportsUnknownNamesAndLoadsTheRest(@TempDir Path directory) throws Exception {
		// Each fault is deliberate: an unknown provider, a missing base type, a relationship to a
		// missing entity, a misspelt property type, and a second System.Indication besides the one
		// in System.xml.
		Files.writeString(directory.resolve("Test.xml"), "<schema><provider name='noSuchProvider'/>"
			+ "<namespace name='Test' provider='systemProvider'>"
			+ "<entity name='Orphan' baseType='Test.Missing'/>"
			+ "<entity name='Host'><property name='Id' type='System.Int32' key='true'/></entity>"
			+ "<entity name='Sub' baseType='Test.Host'/>"
			+ "<entity name='Hosted' provider='noSuchProvider'><property name='HostId' type='System.Int32' key='true'/>"
			+ "<property name='Name' type='System.Strin' key='true'/></entity>"
			+ "<relationship name='Hosts' baseType='System.Hosting'><source entity='Test.Host' property='Hosted'/>"
			+ "<target entity='Test.Hosted' property='Host'/><key primary='Id' foreign='HostId'/></relationship>"
			+ "<relationship name='Broken'><source entity='Test.Host'/><target entity='Test.Nowhere'/><key primary='Id' foreign='X'/></relationship>"
			+ "</namespace><namespace name='System'><entity name='Indication'/></namespace></schema>");
		// Loads the temporary directory together with the classpath System.xml, then resolves
		// against the real provider factory.
		ISchemaResolveResult result = new SchemaFactory().resolve(schemaLoader.loadSchemas(
			Collections.singletonList(directory.toString()), Collections.singletonList("schemas/System.xml")), dataProviderFactory);
		String errors = String.valueOf(result.getErrors());
		// Errors come back as one string; each expected message must appear in it, and the
		// misspelt type is only a warning.
		for (String error : new String[] { "Error: Provider noSuchProvider: no data provider noSuchProvider",
				"Error: Entity Test.Orphan: base type Test.Missing not found", "Error: Entity Test.Hosted: provider noSuchProvider not found",
				"Error: Relationship Test.Broken: entity Test.Nowhere not found", "System.Indication is declared twice",
				"Warning: Entity Test.Hosted: property Name has unknown type System.Strin" })
			assertTrue(errors.contains(error), errors);

		ISchema schema = result.getSchema();
		// The entity with the missing base is dropped while the rest load; the lower-case lookup
		// shows entity names match regardless of case.
		assertNull(schema.getEntity("Test.Orphan"));
		assertNotNull(schema.getEntity("System.Subscription"));
		IEntityType hosted = schema.getEntity("test.hosted");
		assertEquals("Test.Hosts", hosted.getHostRelationship().getIdentity());
		// Test.Hosted still loads, but its unknown provider leaves it without a mapping.
		assertNull(schema.getEntityMapping("Test.Hosted"));

		IEntityType sub = schema.getEntity("Test.Sub");
		// Sub inherits Host's navigation property Hosted; the inherited copy names Sub as parent
		// while the original still targets Hosted.
		IInheritedProperty navigation = (IInheritedProperty) sub.getProperty("Hosted", true);
		assertEquals(sub, navigation.getParent());
		assertEquals(hosted, ((INavigationProperty) navigation.getOriginalProperty()).getTargetEntityType());
		assertEquals("Id", sub.getAllKeys().iterator().next().getName());
		// Sub's mapping takes the namespace's provider and maps its key to a column of the same
		// name.
		IMappingFragment fragment = schema.getEntityMapping("Test.Sub").getPartitions().get(0).getMappingFragments().iterator().next();
		assertEquals("systemProvider", fragment.getStorageEntityType().getProviderName());
		assertEquals("Id", fragment.getMappings().get("Id").getColumn());

		// System.InstanceCreated comes from System.xml; the verb it inherits reports that entity
		// as its parent.
		IEntityType created = schema.getEntity("System.InstanceCreated");
		assertEquals(created, created.getVerb("ReportIndication", true).getParent());
	}

	@Test
	void schemaFixedAfterAFailedFirstLoadIsPickedUp(@TempDir Path directory) throws Exception {
		Files.writeString(directory.resolve("Broken.xml"), "<schema>");
		InformationServiceHost serviceHost = new InformationServiceHost();
		serviceHost.add(ISchemaFactory.class, new SchemaFactory());
		serviceHost.add(IExpressionFactory.class, expressionFactory);
		EndpointInfo endpointInfo = applicationContext.getAutowireCapableBeanFactory().createBean(EndpointInfo.class);
		// A separate endpoint built by the Spring bean factory, whose host holds only a schema
		// factory and the expression factory.
		endpointInfo.initialize("test", serviceHost, Collections.singletonList(directory.toString()), Collections.<String>emptyList());
		try {
			assertNull(endpointInfo.getSchema());
			Files.writeString(directory.resolve("Fixed.xml"), "<schema><namespace name='Test'><entity name='Fixed'/></namespace></schema>");
			// Same bounded polling as above, now waiting for the fixed file to be read.
			for (int i = 0; i < 100 && endpointInfo.getSchema() == null; i++)
				Thread.sleep(100);
			assertNotNull(endpointInfo.getSchema(), "the schema directory is watched after a failed first load");
			assertNotNull(endpointInfo.getSchema().getEntity("Test.Fixed"));
		} finally {
			// Shut down in finally so this endpoint does not outlive the test.
			endpointInfo.shutdown();
		}
	}
}
