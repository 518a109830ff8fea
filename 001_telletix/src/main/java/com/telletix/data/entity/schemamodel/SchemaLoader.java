/*
 * Builds an unresolved Schema from XML: classpath resources first, then the regular files of each
 * directory in sorted order. Each file's providers are read before its namespaces, and within a
 * namespace entities, relationships and storages are read in that order. Names are only collected
 * here; whether they resolve is checked later by the schema factory. Problems are recorded as
 * schema errors instead of thrown, and a duplicate name keeps the first declaration.
 */
package com.telletix.data.entity.schemamodel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the schema files of the classpath resources, then every file of the schema directories.
 * A file that cannot be read is reported, and left out, in the errors of the schema.
 * <pre>
 * &lt;schema&gt;
 *   &lt;provider name="bean" [type="bean"]&gt; &lt;setting name value/&gt;* &lt;/provider&gt;*
 *   &lt;namespace name="System" [provider="bean"]&gt;
 *     &lt;entity name [baseType="Ns.Entity"] [abstract] [provider] [storage="Ns.Storage"] [displayName] [displayNamePlural] [description]&gt;
 *       &lt;property name type=".NET type" [key] [displayName] [description] [column] [transform]&gt; metadata* &lt;/property&gt;*
 *       &lt;verb name methodName codeBehind="bean" [displayName] [description]/&gt;*
 *       &lt;metadata key value [type="System.String"] [localizable]/&gt;*
 *     &lt;/entity&gt;*
 *     &lt;relationship name [baseType="System.Hosting|System.Reference"] [displayName] [description]&gt;
 *       &lt;source entity [property] [displayName]/&gt; &lt;target entity [property] [displayName]/&gt;
 *       &lt;key primary="source property" foreign="target property"/&gt;+ metadata*
 *     &lt;/relationship&gt;*
 *     &lt;storage name provider [definingQuery]&gt; property* &lt;/storage&gt;*
 *   &lt;/namespace&gt;*
 * &lt;/schema&gt;
 * </pre>
 */
@Component
public class SchemaLoader implements ISchemaLoader {

	@Override
	public ISchema loadSchemas(List<String> schemaDirectories, List<String> schemaResources) {
		Schema schema = new Schema();
		for (String resource : schemaResources)
			read(schema, resource, () -> SchemaLoader.class.getClassLoader().getResourceAsStream(resource));
		for (String directory : schemaDirectories) {
			// Only regular files directly in the directory are read; listFiles returns null when
			// the path is not a directory or cannot be listed.
			File[] files = new File(directory).listFiles(File::isFile);
			if (files == null) {
				schema.error("Schema directory %s not found", directory);
				continue;
			}
			// Sorting by path fixes the load order, which decides which duplicate declaration
			// wins, since the first one is kept.
			Arrays.sort(files);
			for (File file : files)
				read(schema, file.getPath(), () -> new FileInputStream(file));
		}
		return schema;
	}

	private static void read(Schema schema, String source, Callable<InputStream> open) {
		// The stream is closed by try-with-resources, and a null stream is allowed there.
		try (InputStream stream = open.call()) {
			if (stream == null) {
				schema.error("Schema %s not found", source);
				return;
			}
			// Any exception from here on, such as a parse error, is caught below; elements already
			// added from the file stay in the schema.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
			for (Element element : children(root, "provider")) {
				// A provider without a type attribute uses its name as the bean type name.
				ProviderElement provider = new ProviderElement(attr(element, "name"),
					element.hasAttribute("type") ? attr(element, "type") : attr(element, "name"));
				// A repeated setting name is ignored silently, keeping the first value.
				for (Element setting : children(element, "setting"))
					provider.settings.add(attr(setting, "name"), new Setting(attr(setting, "name"), attr(setting, "value")));
				add(schema, source, schema.providers, "", provider.getName(), provider);
			}
			for (Element namespace : children(root, "namespace"))
				readNamespace(schema, source, namespace, attr(namespace, "name"));
		} catch (Exception e) {
			schema.error("Schema %s: %s", source, e);
		}
	}

	private static void readNamespace(Schema schema, String source, Element namespace, String name) {
		for (Element element : children(namespace, "entity")) {
			EntityType entity = new EntityType(name, attr(element, "name"));
			entity.baseTypeName = attr(element, "baseType");
			// parseBoolean gives true only for "true" in any case, so a missing attribute means
			// false.
			entity.isAbstract = Boolean.parseBoolean(attr(element, "abstract"));
			entity.displayName = attr(element, "displayName");
			entity.displayNamePlural = attr(element, "displayNamePlural");
			entity.description = attr(element, "description");
			// An entity without its own provider attribute takes the namespace's, which may be
			// null too.
			entity.providerName = element.hasAttribute("provider") ? attr(element, "provider") : attr(namespace, "provider");
			entity.storageName = attr(element, "storage");
			readProperties(schema, source, element, entity, entity.properties);
			for (Element verbElement : children(element, "verb")) {
				EntityVerb verb = new EntityVerb(attr(verbElement, "name"), attr(verbElement, "methodName"),
					attr(verbElement, "codeBehind"), entity);
				verb.displayName = attr(verbElement, "displayName");
				verb.description = attr(verbElement, "description");
				add(schema, source, entity.verbs, entity.getIdentity() + ".", verb.getName(), verb);
			}
			readMetadata(element, entity.metadata);
			// The entity is added after its members, so a duplicate entity's contents are read and
			// then discarded.
			add(schema, source, schema.entities, "", entity.getIdentity(), entity);
		}
		for (Element element : children(namespace, "relationship")) {
			// The identity is the namespace name, a dot and the relationship name: namespace
			// System and name Contains give System.Contains.
			Relationship relationship = new Relationship(name + "." + attr(element, "name"));
			relationship.baseTypeName = attr(element, "baseType");
			relationship.displayName = attr(element, "displayName");
			relationship.description = attr(element, "description");
			// A missing end leaves its entity name null, which the factory reports as an entity
			// not found.
			readEnd(element, "source", relationship.source);
			readEnd(element, "target", relationship.target);
			// Keys are stored by primary property name, so a second key from the same primary
			// property is ignored.
			for (Element key : children(element, "key"))
				relationship.source.keys.add(attr(key, "primary"), new PrimaryKeyMapping(attr(key, "primary"), attr(key, "foreign")));
			readMetadata(element, relationship.metadata);
			add(schema, source, schema.relationships, "", relationship.getIdentity(), relationship);
		}
		for (Element element : children(namespace, "storage")) {
			// Unlike entities, a storage takes its provider only from its own attribute.
			StorageElement storage = new StorageElement(name + "." + attr(element, "name"), attr(element, "provider"));
			storage.definingQuery = attr(element, "definingQuery");
			readProperties(schema, source, element, storage, storage.properties);
			add(schema, source, schema.storages, "", storage.getIdentity(), storage);
		}
	}

	private static void readProperties(Schema schema, String source, Element owner, ISchemaType parent,
			SchemaElementLookup<IProperty> properties) {
		for (Element element : children(owner, "property")) {
			Property property = new Property(attr(element, "name"), attr(element, "type"), parent);
			property.key = Boolean.parseBoolean(attr(element, "key"));
			property.displayName = attr(element, "displayName");
			property.description = attr(element, "description");
			property.column = attr(element, "column");
			property.transform = attr(element, "transform");
			readMetadata(element, property.metadata);
			add(schema, source, properties, parent.getIdentity() + ".", property.name, property);
		}
	}

	private static void readEnd(Element relationship, String tag, RelationshipEnd end) {
		// If an end tag repeats, the last one's attributes win.
		for (Element element : children(relationship, tag)) {
			end.entityName = attr(element, "entity");
			end.propertyName = attr(element, "property");
			end.propertyDisplayName = attr(element, "displayName");
		}
	}

	private static void readMetadata(Element owner, List<IMetadata> metadata) {
		for (Element element : children(owner, "metadata")) {
			// The type defaults to System.String when the attribute is absent; an empty type
			// attribute gives null instead.
			metadata.add(new Metadata(attr(element, "key"), attr(element, "value"),
				element.hasAttribute("type") ? attr(element, "type") : "System.String",
				Boolean.parseBoolean(attr(element, "localizable"))));
		}
	}

	private static <T> void add(Schema schema, String source, SchemaElementLookup<T> lookup, String owner, String name, T element) {
		// A null name makes the lookup throw NullPointerException, which read reports as a failure
		// of the whole file.
		if (!lookup.add(name, element))
			schema.error("Schema %s: %s%s is declared twice", source, owner, name);
	}

	/** The attribute's value, or null when it is missing or empty. */
	private static String attr(Element element, String name) {
		String value = element.getAttribute(name);
		return value.isEmpty() ? null : value;
	}

	private static List<Element> children(Element parent, String tagName) {
		List<Element> children = new ArrayList<Element>();
		// Only direct children with exactly this tag name are returned, in document order; deeper
		// elements are not searched.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(tagName))
				children.add((Element) node);
		}
		return children;
	}
}
