/*
 * Runs SWQL queries through the Spring-wired InformationService with a RETURN clause appended,
 * serializes the reader to text, and checks that text with regular expressions so that one
 * assertion fits the JSON and XML shapes. The rows helper tolerates the markup and element names
 * between values, and find returns matches in document order, so ordering is checked as well as
 * presence. Subscriptions made with service.create are deleted in finally blocks so they do not
 * remain after a failing assertion.
 */
package com.telletix.informationservice.providers.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telletix.data.query.IDetailedQueryResultReader;
import com.telletix.data.serialization.json.JsonSerializer;
import com.telletix.data.serialization.xml.XmlSerializer;
import com.telletix.data.util.SwisUri;
import com.telletix.informationservice.InformationService;

import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.w3c.dom.Element;

/**
 * Metadata and System queries through InformationService.query, serialized in the four result formats.
 */
@SpringBootTest(classes = TestApplication.class)
class MetadataQueryTest {

	/**
	 * Each entry is appended after " RETURN ", and a "JSON" prefix selects JsonSerializer in query
	 * instead of the StAX path.
	 */
	private static final String[] Formats = { "JSON AUTO", "JSON RAW", "XML AUTO", "XML RAW" };

	@Autowired
	private InformationService service;

	@Test
	void metadataQueriesInFourFormats() throws Throwable {
		List<String> systemEntities = List.of("System.Indication", "System.InstanceCreated", "System.InstanceDeleted",
			"System.InstanceIndication", "System.InstanceModified", "System.Subscription", "System.SystemIdentifier");
		for (String format : Formats) {
			String result = query("SELECT Name, FullName FROM Metadata.Entity WHERE Namespace = 'System' ORDER BY Name",
				Map.of(), format);
			// Each row contributes its FullName, such as "System.Indication"; the lookahead drops
			// matches that start with "System.String".
			assertEquals(systemEntities, find(result, "System\\.(?!String)\\w+"), result);

			result = query("SELECT TOP 3 EntityName, Name FROM Metadata.Property", Map.of(), format);
			// XML RAW names columns by position, so the second column is c1, while XML AUTO uses
			// the property name; three rows give three matches.
			assertEquals(3, find(result, format.startsWith("JSON") ? "\"Name\"" : "<(c1|Name)>").size(), result);

			result = query("SELECT e.FullName, e.Properties.Name FROM Metadata.Entity e WHERE e.FullName = @n",
				Map.of("n", "System.SystemIdentifier"), format);
			// Word boundaries keep longer names that contain Identifier or IsLocal from adding
			// matches.
			assertEquals(List.of("Identifier", "IsLocal"), find(result, "\\bIdentifier\\b|\\bIsLocal\\b"), result);
			// Only XML AUTO nests the Properties set inside the element named by the alias e.
			if (format.equals("XML AUTO"))
				assertEquals(List.of("<e><FullName>System.SystemIdentifier</FullName><Properties><Property><Name>"),
					find(result, "<e><FullName>[^<]+</FullName><Properties><Property><Name>"), result);

			result = query("SELECT Name, CanInvoke FROM Metadata.Verb WHERE EntityName = 'System.Indication'", Map.of(), format);
			// rows tolerates a few element names between the verb name and its CanInvoke value, so
			// one matching row counts as one.
			assertEquals(1, rows(result, "ReportIndication", "true"), result);

			result = query("SELECT Identifier, IsLocal FROM System.SystemIdentifier", Map.of(), format);
			// The single SystemIdentifier row carries this machine's host name with IsLocal true.
			assertEquals(1, rows(result, InetAddress.getLocalHost().getHostName(), "true"), result);
		}

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("Query", "SUBSCRIBE System.InstanceCreated");
		properties.put("EndpointAddress", "http://metadata.test/formats");
		properties.put("CredentialType", "None");
		// The returned SwisUri carries the new subscription's Id in its filter, which the loop
		// below queries by.
		String uri = service.create("System.Subscription", properties);
		try {
			String id = SwisUri.Parse(uri).getFilter().get("Id");
			for (String format : Formats) {
				String result = query("SELECT Uri, Id, EndpointAddress FROM System.Subscription WHERE Id = @id",
					Map.of("id", id), format);
				assertEquals(1, rows(result, uri, id, "http://metadata.test/formats"), result);
			}
		} finally {
			// Runs even when an assertion fails, so no subscription pointing at the test address
			// is left in the store.
			service.delete(uri);
		}
	}

	@Test
	void formatsKeepEveryEntityAndValue() throws Throwable {
		// nested sets are named after their navigation property, also under an entity without values of its own
		String nested = "\"Properties\":[{\"Name\":\"Identifier\"},{\"Name\":\"IsLocal\"}]}]}";
		// In JSON AUTO the nested set is keyed by its navigation property name, Properties, inside
		// the entity object.
		assertEquals("{\"results\":[{\"FullName\":\"System.SystemIdentifier\"," + nested, query(
			"SELECT e.FullName, e.Properties.Name FROM Metadata.Entity e WHERE e.FullName = @n", Map.of("n", "System.SystemIdentifier"), "JSON AUTO"));
		assertEquals("{\"results\":[{" + nested,
			query("SELECT e.Properties.Name FROM Metadata.Entity e WHERE e.FullName = @n", Map.of("n", "System.SystemIdentifier"), "JSON AUTO"));
		// RAW output names the column c0 even with the alias D, and the decimal keeps all four
		// fractional digits.
		assertEquals(List.of("<c0>1234.5678</c0>"), find(query("SELECT 1234.5678 AS D FROM System.SystemIdentifier", Map.of(), "XML RAW"), "<c0>.*?</c0>"));

		// "Aa" and "BB" have the same hash code
		List<String> uris = new ArrayList<String>();
		for (String description : Arrays.asList("Aa", "BB", null)) {
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("Query", "SUBSCRIBE System.InstanceCreated");
			properties.put("EndpointAddress", "http://metadata.test/" + description);
			properties.put("Description", description);
			properties.put("CredentialType", "None");
			uris.add(service.create("System.Subscription", properties));
		}
		try {
			String mine = "SELECT Description FROM System.Subscription WHERE EndpointAddress LIKE 'http://metadata.test/%' ORDER BY Description";
			// Both colliding descriptions appear once each and in ORDER BY order, so equal hash
			// codes neither merge nor drop rows.
			assertEquals(List.of("Aa", "BB"), find(query(mine, Map.of(), "JSON AUTO"), "Aa|BB"));
			assertEquals(List.of("Aa", "BB"), find(query(mine, Map.of(), "XML AUTO"), "Aa|BB"));

			// the DOM form holds the row, null values as empty text
			IDetailedQueryResultReader reader = (IDetailedQueryResultReader) service.query("SELECT s.Description, "
				+ "s.LastSuccessfulDelivery, s.Query FROM System.Subscription s WHERE s.EndpointAddress = 'http://metadata.test/null'", Map.of());
			// getTextContent joins all text beneath the root, so the two null columns add nothing
			// and only the Query value remains.
			Element root = (Element) new XmlSerializer().serialize(reader.getQuery(), service.getEndpointInfo().getSchema(), reader);
			assertEquals("SUBSCRIBE System.InstanceCreated", root.getTextContent());
		} finally {
			for (String uri : uris)
				service.delete(uri);
		}
	}

	/**
	 * JSON goes through the static serializeData; XML needs prepareSerialize before onSerialize,
	 * with the schema taken from the service's endpoint info.
	 */
	private String query(String query, Map<String, Object> parameters, String format) throws Throwable {
		IDetailedQueryResultReader reader = (IDetailedQueryResultReader) service.query(query + " RETURN " + format,
			parameters);
		StringWriter out = new StringWriter();
		if (format.startsWith("JSON"))
			JsonSerializer.serializeData(out, reader);
		else {
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
			XmlSerializer serializer = new XmlSerializer();
			serializer.prepareSerialize(reader.getQuery(), service.getEndpointInfo().getSchema(), reader);
			serializer.onSerialize(writer);
			// Closing flushes the StAX writer into the StringWriter before toString reads it.
			writer.close();
		}
		return out.toString();
	}

	// rows holding the values in order, with only markup and element names between them
	private static int rows(String result, String... values) {
		// For values "host" and "true" the pattern becomes (?i)\Qhost\E\W+(\w+\W+){0,3}\Qtrue\E:
		// each value is quoted literally, at most three words may sit between them, and case is
		// ignored.
		return find(result, "(?i)" + Stream.of(values).map(Pattern::quote).collect(Collectors.joining("\\W+(\\w+\\W+){0,3}"))).size();
	}

	/**
	 * Matches do not overlap and are collected in the order they occur in the text.
	 */
	private static List<String> find(String text, String regex) {
		List<String> found = new ArrayList<String>();
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find();)
			found.add(m.group());
		return found;
	}
}
