/*
 * Boots the test application with a schema written to a temporary directory before startup, which
 * puts Test.Item on the in-memory ItemProvider bean, then creates, reads and updates items through
 * InformationService. The provider answers reads by building tooples from its row list, assigns
 * the ItemId key on create and applies updates by that key. The service therefore has to map
 * property Id to column ItemId in both directions for the reads to find the right rows.
 */
package com.telletix.informationservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telletix.data.addons.DataProvider;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.ISchemaElementLookup;
import com.telletix.data.entity.schemamodel.ISettingElement;
import com.telletix.data.entity.schemamodel.IStorageElement;
import com.telletix.data.query.FieldMetadata;
import com.telletix.data.query.IToople;
import com.telletix.data.query.Toople;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.data.util.TypeInformation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.stereotype.Component;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Create, read and update through InformationService on Test.Item, kept by a provider that can update but not delete
 * and that stores the key property Id in the column ItemId.
 */
@SpringBootTest(classes = { TestApplication.class, CrudProcessorTest.ItemProvider.class })
class CrudProcessorTest {

	// Static so that the static property-source method can write into it before the application
	// context starts.
	@TempDir
	static Path schemaDirectory;

	@DynamicPropertySource
	static void schemaDirectories(DynamicPropertyRegistry registry) throws Exception {
		// provider='itemProvider' must match the @Component name below. column='ItemId' means the
		// provider sees ItemId while callers see Id.
		Files.writeString(schemaDirectory.resolve("Test.xml"), "<schema><provider name='itemProvider'/>"
			+ "<namespace name='Test' provider='itemProvider'><entity name='Item'>"
			+ "<property name='Id' type='System.Int32' key='true' column='ItemId'/><property name='Name' type='System.String'/>"
			+ "</entity></namespace></schema>");
		// TestApplication reads telletix.schema-directories, so this is how the service finds
		// Test.xml.
		registry.add("telletix.schema-directories", () -> schemaDirectory.toString());
	}

	@Autowired
	private InformationService service;

	@Test
	void createAnswersTheUriOfTheNewInstanceByItsKeyColumn() throws Throwable {
		// Each read must find its own row, which only works if the URI was built from the ItemId
		// the provider returned, for example 1 and 2 when this test runs first.
		String a = service.create("Test.Item", new HashMap<String, Object>(Map.of("Name", "a")));
		String b = service.create("Test.Item", new HashMap<String, Object>(Map.of("Name", "b")));
		assertEquals("a", service.read(a).get("Name"));
		assertEquals("b", service.read(b).get("Name"));
	}

	@Test
	void updateAsksTheProviderForUpdateNotDelete() throws Throwable {
		String uri = service.create("Test.Item", new HashMap<String, Object>(Map.of("Name", "before")));
		// The read shows "after" only if the update reached ItemProvider.update with this row's
		// ItemId.
		service.update(uri, new HashMap<String, Object>(Map.of("Name", "after")));
		assertEquals("after", service.read(uri).get("Name"));
	}

	@Component("itemProvider")
	static class ItemProvider extends DataProvider {

		/**
		 * Rows in creation order, with ItemId n at index n-1, which update relies on. The cached
		 * Spring context keeps this bean, so its rows carry over between tests; the synchronized
		 * methods guard them.
		 */
		private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

		@Override
		protected void initializeInternal(ISchemaElementLookup<? extends ISettingElement> settings) {
		}

		@Override
		public Iterable<IProperty> getEntityColumns(String entityName) {
			throw new UnsupportedOperationException();
		}

		@Override
		public synchronized Iterable<IToople> createRelation(IStorageEntityReference entityReference, Iterable<IProperty> columns) {
			// Fields follow the order of the requested columns, and each FieldMetadata's index is
			// its position, so toople slot i holds column i.
			List<FieldMetadata> fields = new ArrayList<FieldMetadata>();
			for (IProperty column : columns)
				fields.add(new FieldMetadata(column.getName(), fields.size(), new TypeInformation(column.getTypeName()), null));
			List<IToople> tooples = new ArrayList<IToople>();
			for (Map<String, Object> row : rows) {
				IToople toople = new Toople(fields.toArray(new FieldMetadata[0]));
				for (int i = 0; i < fields.size(); i++)
					toople.set(i, row.get(fields.get(i).getName()));
				tooples.add(toople);
			}
			return tooples;
		}

		@Override
		public TypeInformation translateType(String typeLiteralOrAtomId) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean storageSupportsCreate(IStorageElement storage) {
			return true;
		}

		@Override
		public synchronized Map<String, Object> create(IStorageElement storage, Map<String, Object> columns) {
			Map<String, Object> row = new HashMap<String, Object>(columns);
			// The key is the row count before adding plus one, so the first row gets 1 and the
			// second gets 2. No row is ever removed, so keys stay unique and equal index+1.
			row.put("ItemId", rows.size() + 1);
			rows.add(row);
			// Only the key column is returned. The service builds the new instance's URI from it.
			return Map.of("ItemId", row.get("ItemId"));
		}

		@Override
		public boolean storageSupportsUpdate(IStorageElement storage) {
			return true;
		}

		@Override
		public synchronized void update(IStorageElement storage, Map<String, Object>[] keyColumnsList, Map<String, Object> columns) {
			for (Map<String, Object> keyColumns : keyColumnsList)
				rows.get((Integer) keyColumns.get("ItemId") - 1).putAll(columns);
		}
	}
}
