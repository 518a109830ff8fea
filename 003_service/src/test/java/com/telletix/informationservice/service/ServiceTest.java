/*
 * Boots InformationServiceApplication on a random port and drives it over HTTP through the Swis
 * client with fixed credentials. The tests cover JSON queries with mapping to objects and string
 * lists, the two SOAP variants, verb invocation, a subscribe and unsubscribe round trip, and the
 * status and message carried by failed calls. A new client is made before each test from the
 * injected port.
 */
package com.telletix.informationservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.telletix.data.addons.PropertyBag;
import com.telletix.informationservice.simpleclient.JsonHttpCallException;
import com.telletix.informationservice.simpleclient.Swis;
import com.telletix.informationservice.simpleclient.SwisClientUtils;
import com.telletix.informationservice.simpleclient.SwisSubscriptionResult;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.server.LocalServerPort;

@SpringBootTest(classes = InformationServiceApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT)
class ServiceTest {

	@LocalServerPort
	private int port;

	private Swis swis;

	/**
	 * Public fields named after the query's columns, which queryForObject fills by name.
	 */
	public static class EntityRow {
		public String Name;
		public String FullName;
	}

	@BeforeEach
	void connect() throws Exception {
		swis = new Swis("http://localhost:" + port, "user", "password");
	}

	@Test
	void clientQueriesInJsonAndSoap() throws Exception {
		String swql = "SELECT Name, FullName FROM Metadata.Entity WHERE Namespace = 'System' ORDER BY Name";
		List<JsonNode> rows = swis.query(swql);
		assertEquals("Indication", rows.get(0).get("Name").textValue());
		// RETURN JSON RAW still yields one node for each of the seven System entities.
		assertEquals(7, swis.query(swql + " RETURN JSON RAW").size());

		EntityRow row = swis.queryForObject("SELECT Name, FullName FROM Metadata.Entity WHERE FullName = @n", EntityRow.class,
			SwisClientUtils.singleParamMap("n", "System.Subscription"));
		assertEquals("Subscription", row.Name);
		// TOP 2 with ORDER BY keeps the first two names alphabetically.
		assertEquals(Arrays.asList("Indication", "InstanceCreated"),
			swis.queryForStringList("SELECT TOP 2 Name FROM Metadata.Entity WHERE Namespace = 'System' ORDER BY Name", "Name"));

		String soapQuery = "SELECT Name, FullName FROM Metadata.Entity WHERE FullName = @n";
		List<String> expected = Arrays.asList("Subscription", "System.Subscription");
		// Both SOAP variants return the single row's values in column order, Name then FullName.
		assertEquals(expected, swis.querySingleRowSoapV3(soapQuery, SwisClientUtils.singleParamMap("n", "System.Subscription")));
		assertEquals(expected, swis.querySingleRowSoapV2(soapQuery, SwisClientUtils.singleParamMap("n", "System.Subscription")));
	}

	@Test
	void clientInvokesSubscribesAndUnsubscribes() throws Exception {
		// The three verb arguments match the verb's signature, and a successful call returns null.
		assertNull(swis.invoke("System.Indication", "ReportIndication", "System.InstanceModified", new PropertyBag(), new PropertyBag()));

		// The subscription stores the listener address, which is read back below by the
		// subscription's short Id.
		SwisSubscriptionResult subscription = swis.subscribe("http://localhost:9/listener", "System.InstanceDeleted", "u", "p");
		String query = "SELECT Id, EndpointAddress FROM System.Subscription WHERE Id = @id";
		assertEquals("http://localhost:9/listener", swis.queryForString(query, "EndpointAddress",
			SwisClientUtils.singleParamMap("id", subscription.getSubscriptionId())));

		// Unsubscribing takes the full identifier, and afterwards the query by short Id returns no
		// rows.
		swis.unsubscribe(subscription.getFullSubscriptionId());
		assertTrue(swis.query(query, SwisClientUtils.singleParamMap("id", subscription.getSubscriptionId())).isEmpty());
	}

	@Test
	void failedCallsCarryTheServiceMessage() {
		// An empty query is rejected with status 400 and the field-prefixed message.
		JsonHttpCallException empty = assertThrows(JsonHttpCallException.class, () -> swis.query(""));
		assertEquals(400, empty.getStatusCode());
		assertEquals("query: must not be empty", empty.getMessage());

		JsonHttpCallException arguments = assertThrows(JsonHttpCallException.class,
			() -> swis.invoke("System.Indication", "ReportIndication", "System.InstanceModified", new PropertyBag()));
		assertEquals("Incorrect number of parameters passed to verb.", arguments.getMessage());

		// The message names the unknown entity.
		JsonHttpCallException entity = assertThrows(JsonHttpCallException.class, () -> swis.query("SELECT Name FROM No.Such"));
		assertTrue(entity.getMessage().contains("No.Such"), entity.getMessage());
	}
}
