package com.telletix.informationservice.providers.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telletix.data.query.IDetailedQueryResultReader;
import com.telletix.data.serialization.json.JsonSerializer;
import com.telletix.data.serialization.xml.XmlSerializer;
import com.telletix.informationservice.InformationService;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Metadata queries through InformationService.query, serialized in the four result formats.
 */
@SpringBootTest(classes = TestApplication.class)
class MetadataQueryTest {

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
			assertEquals(systemEntities, find(result, "System\\.(?!String)\\w+"), result);

			result = query("SELECT TOP 3 EntityName, Name FROM Metadata.Property", Map.of(), format);
			assertEquals(3, find(result, format.startsWith("JSON") ? "\"Name\"" : "<(c1|Name)>").size(), result);

			result = query("SELECT e.FullName, e.Properties.Name FROM Metadata.Entity e WHERE e.FullName = @n",
				Map.of("n", "System.SystemIdentifier"), format);
			assertEquals(List.of("Identifier", "IsLocal"), find(result, "\\bIdentifier\\b|\\bIsLocal\\b"), result);
			if (format.equals("XML AUTO"))
				assertEquals(List.of("<e><FullName>System.SystemIdentifier</FullName><Properties><Property><Name>"),
					find(result, "<e><FullName>[^<]+</FullName><Properties><Property><Name>"), result);
		}
	}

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
			writer.close();
		}
		return out.toString();
	}

	private static List<String> find(String text, String regex) {
		List<String> found = new ArrayList<String>();
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find();)
			found.add(m.group());
		return found;
	}
}
