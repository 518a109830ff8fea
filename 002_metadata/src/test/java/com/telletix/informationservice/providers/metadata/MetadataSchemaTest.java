/*
 * Collects the first column of SWQL queries through InformationService into lists, then checks the
 * number of Metadata.Entity rows and, for each of the other Metadata entities, the first value one
 * query returns. A Metadata entity without rows fails because taking the first value of an empty
 * list throws.
 */
package com.telletix.informationservice.providers.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.data.query.IQueryResultReader;
import com.telletix.informationservice.InformationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The Metadata schema describes the System and Metadata schemas: each Metadata entity has rows.
 */
@SpringBootTest(classes = TestApplication.class)
class MetadataSchemaTest {

	@Autowired
	private InformationService service;

	@Test
	void everyMetadataEntityHasRows() {
		List<Object> entities = column("SELECT FullName, BaseType, IsAbstract FROM Metadata.Entity");
		// The count spans both namespaces; MetadataQueryTest finds seven of these rows in the
		// System namespace.
		assertEquals(17, entities.size(), entities.toString());
		assertTrue(entities.contains("System.InstanceDeleted") && entities.contains("Metadata.VerbArgument"), entities.toString());
		String[][] firstValues = {
			{ "SELECT BaseType FROM Metadata.Entity WHERE FullName = 'System.InstanceCreated'", "System.InstanceIndication" },
			{ "SELECT Value FROM Metadata.EntityMetadata", "Schema metadata" },
			{ "SELECT Type FROM Metadata.Property WHERE EntityName = 'System.InstanceCreated' AND Name = 'IndicationID'", "System.Guid" },
			{ "SELECT Value FROM Metadata.PropertyMetadata", "System.Subscription" },
			{ "SELECT TargetType FROM Metadata.Relationship", "Metadata.Property" },
			{ "SELECT Value FROM Metadata.RelationshipMetadata", "OneToMany" },
			{ "SELECT EntityName FROM Metadata.RelationshipReferencesStartEntity", "Metadata.Entity" },
			{ "SELECT EntityName FROM Metadata.RelationshipReferencesTargetEntity", "Metadata.Property" },
			{ "SELECT CodeBehind FROM Metadata.Verb WHERE EntityName = 'System.InstanceCreated'", "indicationVerbs" },
			{ "SELECT Name FROM Metadata.VerbArgument WHERE EntityName = 'System.Indication' ORDER BY Position DESC", "arg2" } };
		// subList(0, 1) throws IndexOutOfBoundsException on an empty result, so an entity without
		// rows fails here; only the first row is compared.
		for (String[] query : firstValues)
			assertEquals(List.of(query[1]), column(query[0]).subList(0, 1), query[0]);
		// ReportIndication takes three arguments, which matches the three passed to it in the
		// service tests, and arg2 sorts first by descending Position.
		assertEquals(3, column("SELECT Name FROM Metadata.VerbArgument WHERE EntityName = 'System.Indication'").size());
	}

	/**
	 * beginEnumeration must come before moveNext; only column 0 of each row is read, in result
	 * order.
	 */
	private List<Object> column(String query) {
		IQueryResultReader reader = service.query(query, Map.of());
		List<Object> values = new ArrayList<Object>();
		reader.beginEnumeration();
		while (reader.moveNext())
			values.add(reader.get(0));
		return values;
	}
}
