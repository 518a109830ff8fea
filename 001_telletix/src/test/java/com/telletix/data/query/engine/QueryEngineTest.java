/*
 * Drives SWQL queries through the InformationService of a Spring Boot test context against
 * subscriptions each test creates and removes. It checks error messages with their line and
 * column, filtering with SQL null logic, ordering, TOP, functions, parameters and the computed
 * Uri, the hiding of a column denied by access control, and reading, updating and deleting
 * entities by URI. Every query is limited to the test's own subscriptions by their endpoint
 * address.
 */
package com.telletix.data.query.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telletix.data.ArgumentException;
import com.telletix.data.addons.accesscontrol.AccessControlManager;
import com.telletix.data.addons.accesscontrol.ClaimSet;
import com.telletix.data.entity.EntityQueryException;
import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.util.SwisUri;
import com.telletix.informationservice.InformationService;
import com.telletix.informationservice.NullLimitationProvider;
import com.telletix.informationservice.TestApplication;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * SWQL rules through InformationService on subscriptions this test creates (EndpointAddress http://engine.test/...).
 */
@SpringBootTest(classes = TestApplication.class)
class QueryEngineTest {

	/**
	 * Shared tail of the queries; the LIKE keeps other subscriptions in the store out of the
	 * results.
	 */
	private static final String Mine = "FROM System.Subscription WHERE EndpointAddress LIKE 'http://engine.test/%'";

	@Autowired
	private InformationService service;

	private final List<String> uris = new ArrayList<String>();

	@AfterEach
	void deleteSubscriptions() throws Throwable {
		// Deletes whatever the test created, after failures too; a test that deletes one itself
		// removes it from the list first.
		for (String uri : uris)
			service.delete(uri);
	}

	@Test
	void errorsNameTheirPositionOrTheUnknownName() {
		// Columns count from 1: the query is 40 characters long, so its end sits at column 41.
		assertError("SELECT Id FROM System.Subscription WHERE", "Syntax error: unexpected 'end of query' at line 1, column 41.");
		assertError("SELECT Id,\n  FROM System.Subscription", "Syntax error: unexpected 'FROM' at line 2, column 3.");
		assertError("SELECT Id FROM System.Subscription WHERE Id = 'a' 'b'",
			"Syntax error: unexpected ''b'' at line 1, column 51.");
		// 'SELECT Id FROM ' takes 15 characters, so the unknown name starts at column 16.
		assertError("SELECT Id FROM System.Nothing", "Entity 'System.Nothing' does not exist at line 1, column 16.");
		assertError("SELECT s.Nme FROM System.Subscription s",
			"Property 'Nme' does not exist on entity 'System.Subscription' at line 1, column 10.");
	}

	@Test
	void filtersOrderTopFunctionsUriAndAccessControl() throws Throwable {
		String a = create("a", "first");
		create("b", "second");
		create("c", null);
		assertEquals(List.of("http://engine.test/c", "http://engine.test/b", "http://engine.test/a"),
			column("SELECT EndpointAddress " + Mine + " ORDER BY EndpointAddress DESC", Map.of()));
		assertEquals(List.of("http://engine.test/a", "http://engine.test/c"), column("SELECT EndpointAddress " + Mine
			+ " AND EndpointAddress IN ('http://engine.test/a', 'http://ENGINE.test/c') ORDER BY EndpointAddress", Map.of()));
		assertEquals(List.of("http://engine.test/c"), column("SELECT EndpointAddress " + Mine + " AND Description IS NULL", Map.of()));
		// NOT of an unknown comparison stays unknown
		assertEquals(List.of("http://engine.test/b"), column("SELECT EndpointAddress " + Mine + " AND NOT Description <> 'second'", Map.of()));
		// With a excluded, b sorts before c because Description DESC puts the null last; 0 + 2
		// gives 2, so the one row is b's address plus '/2', upper-cased.
		assertEquals(List.of("HTTP://ENGINE.TEST/B/2"), column("SELECT TOP 1 ToUpper(EndpointAddress + '/' + (FailedDeliveryAttempts + 2)) AS U "
			+ Mine + " AND EndpointAddress NOT LIKE '%a' ORDER BY Description DESC, EndpointAddress", Map.of()));

		String id = SwisUri.Parse(a).getFilter().get("Id");
		// @id is bound from the map, and e.Uri returns the same URI the create call gave.
		assertEquals(List.of(a), column("SELECT e.Uri FROM System.Subscription e WHERE e.Id = @id", Map.of("id", id)));
		assertEquals("swis://" + SwisUri.Parse(a).getSystemIdentifier() + "/System.Subscription/Id=" + id, a);

		// Full rights on the entity, none on its Query property.
		Map<String, EnumSet<AccessControlOperation>> claims = new HashMap<String, EnumSet<AccessControlOperation>>();
		claims.put("System.Subscription", EnumSet.allOf(AccessControlOperation.class));
		claims.put("System.Subscription.Query", EnumSet.noneOf(AccessControlOperation.class));
		QueryExecutionContext context = new QueryExecutionContext(service.getEndpointInfo().getSchema(),
			(com.telletix.data.query.IDataProviderCatalog) service.getEndpointInfo(), new NullLimitationProvider(), null,
			AccessControlManager.fromClaims(new ClaimSet(claims)), service.getEndpointInfo(), "test");
		// The reader below gets this hand-built context with its claims, which is also made
		// current.
		QueryExecutionContext.setCurrent(context);
		IQueryResultReader reader = QueryProcessor.processQuery("SELECT Id, Query, EndpointAddress " + Mine, context);
		// The denied Query column is left out, so EndpointAddress moves up to index 1 and only two
		// fields remain.
		assertEquals(List.of("Id", "EndpointAddress"), List.of(reader.getName(0), reader.getName(1)));
		assertEquals(2, reader.getFieldCount());
		// nor does it filter or order the rows
		reader = QueryProcessor.processQuery("SELECT Id " + Mine + " AND Query IS NOT NULL ORDER BY Query", context);
		assertFalse(reader.moveNext());
	}

	@Test
	void crudThroughUrisRunsCachedPlansWithNewParameters() throws Throwable {
		String a = create("a", "first");
		String b = create("b", "second");
		assertEquals("first", service.read(a).get("Description"));
		assertEquals("second", service.read(b).get("Description"));
		// The subscription provider refuses updates; the message names the provider and the
		// storage entity.
		UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class,
			() -> service.update(a, new HashMap<String, Object>(Map.of("Description", "x"))));
		assertEquals("Data provider subscriptionProvider does not support Update operation for storage System.Subscription.",
			refused.getMessage());
		// Taking a's URI off the list keeps the cleanup from deleting it a second time.
		service.delete(uris.remove(0));
		// Reading a deleted URI is an argument error.
		assertThrows(ArgumentException.class, () -> service.read(a));
		assertEquals(List.of("http://engine.test/b"), column("SELECT EndpointAddress " + Mine, Map.of()));
	}

	private String create(String name, String description) throws Throwable {
		Map<String, Object> properties = new HashMap<String, Object>();
		// not told of each other's creation, so FailedDeliveryAttempts stays 0
		properties.put("Query", "SUBSCRIBE System.InstanceDeleted");
		properties.put("EndpointAddress", "http://engine.test/" + name);
		properties.put("Description", description);
		properties.put("CredentialType", "None");
		properties.put("DataFormat", "Json");
		// Recorded for cleanup before the new URI is returned.
		uris.add(service.create("System.Subscription", properties));
		return uris.get(uris.size() - 1);
	}

	private List<Object> column(String query, Map<String, Object> parameters) {
		// Collects the first column of every row.
		IQueryResultReader reader = service.query(query, parameters);
		List<Object> values = new ArrayList<Object>();
		while (reader.moveNext())
			values.add(reader.get(0));
		return values;
	}

	private void assertError(String query, String message) {
		assertEquals(message, assertThrows(EntityQueryException.class, () -> service.query(query, Map.of())).getMessage());
	}
}
