/*
 * Builds and runs an in-memory plan for one parsed SELECT statement. The constructor gives every
 * column the statement references a numbered slot in one wide row. It creates one Level per
 * navigation path, which records the storage columns to scan and the key slots that join that
 * level to its parent. Columns the caller may not read become null constants or are dropped from
 * the output. getReader then scans the root level, left-joins the other levels in creation order,
 * filters, sorts, applies TOP and projects each row into an Object array, which the inner Reader
 * serves with the shared field metadata.
 */
package com.telletix.data.query.engine;

import com.telletix.data.XmlPath;
import com.telletix.data.XmlPathEntity;
import com.telletix.data.XmlPathProperty;
import com.telletix.data.XmlPathSegment;
import com.telletix.data.XmlPathSegment.ElementType;
import com.telletix.data.entity.EntityQueryException;
import com.telletix.data.entity.mapping.IEntityTypeMapping;
import com.telletix.data.entity.mapping.IMappingFragment;
import com.telletix.data.entity.mapping.IPropertyMapping;
import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.INavigationProperty;
import com.telletix.data.entity.schemamodel.IPrimaryKeyMappingElement;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.IPropertyReference;
import com.telletix.data.entity.schemamodel.IRelationship;
import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.FieldMetadata;
import com.telletix.data.query.IAccessControlResolver;
import com.telletix.data.query.IDataProvider;
import com.telletix.data.query.IDataProviderCatalog;
import com.telletix.data.query.IDetailedQueryResultReader;
import com.telletix.data.query.IQueryExecutionContext;
import com.telletix.data.query.IQueryResult;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.query.IToople;
import com.telletix.data.query.Toople;
import com.telletix.data.query.expressions.ComparisonExpression;
import com.telletix.data.query.expressions.Expression;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.IQueryExpressionVisitorOfT;
import com.telletix.data.query.expressions.QueryExpressionFactory;
import com.telletix.data.swql.IColumnExpression;
import com.telletix.data.swql.IQueryExpr;
import com.telletix.data.swql.ReturnFormat;
import com.telletix.data.swql.parsetree.ColumnExpression;
import com.telletix.data.swql.parsetree.SelectStatement;
import com.telletix.data.util.IterableUtils;
import com.telletix.data.util.SwisUri;
import com.telletix.data.util.SwisUriFilter;
import com.telletix.data.util.SwisUriNavigation;
import com.telletix.data.util.TypeHelper;
import com.telletix.data.util.TypeInformation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The plan of a SELECT statement: a scan of the queried entity's storage, a left join of the storage of each
 * navigation path, then filter, ORDER BY, TOP and projection. Every value of a row has a slot; the column
 * expressions read their slots. A reader runs the plan with the context current when it is made.
 */
class QueryPlan implements IQueryResult {

	/** The storage scan of the queried entity or of the target of a navigation path. */
	private static class Level {
		/**
		 * Null only for the root level; dumpQueryPlan uses this to choose between scan and
		 * leftJoin.
		 */
		Level parent;
		IEntityType entity;
		IMappingFragment fragment;
		IDataProvider provider;
		/**
		 * columns and slots are parallel lists: columns[i] is read from position i of a scanned
		 * tuple and copied into row slot slots[i].
		 */
		final List<IProperty> columns = new ArrayList<IProperty>();
		final List<Integer> slots = new ArrayList<Integer>();
		// the row slots of the parent's join keys match this level's key columns
		final List<Integer> parentKeys = new ArrayList<Integer>();
		/**
		 * Positions within this level's scanned tuples (indexes into columns), not row slots,
		 * because join hashes the raw scanned tuples before they are copied into rows.
		 */
		final List<Integer> keys = new ArrayList<Integer>();
	}

	private final SelectStatement statement;
	private final ISchema schema;
	private final IDataProviderCatalog catalog;
	/**
	 * Keyed by path: "" for the root and "/A/B" for navigation A then B. Insertion order puts
	 * every prefix before its extensions, and getReader's join loop relies on that.
	 */
	private final Map<String, Level> levels = new LinkedHashMap<String, Level>();
	private final List<FieldMetadata> fieldMetadata = new ArrayList<FieldMetadata>();
	/**
	 * Count of row slots handed out so far by slot(); every row that getReader builds has this
	 * many.
	 */
	private int width;

	QueryPlan(SelectStatement statement, IQueryExecutionContext context) {
		this.statement = statement;
		this.schema = context.getSchema();
		this.catalog = context.getDataProviderCatalog();
		// Creating the root first gives it the "" key and the first place in levels.
		level(new ArrayList<INavigationProperty>());
		for (ColumnExpression column : statement.getReferences()) {
			Level level = level(column.getNavigation());
			// A Uri column reads no slot of its own; its expression requests the key slots of its
			// level.
			if (column.isUri())
				column.setValue(new UriExpression(level));
			else if (!context.getAccessControlResolver().resolveAccess(column.getProperty(),
				EnumSet.of(AccessControlOperation.Read)).contains(AccessControlOperation.Read))
				// a property the caller may not read is null wherever the statement uses it
				column.setValue(new QueryExpressionFactory().makeScalarExpression((Object) null, column.getType()));
			else
				column.setOrdinal(slot(level, column.getProperty().getName()));
		}

		// columns the caller may not read are left out
		final IAccessControlResolver access = context.getAccessControlResolver();
		// A column whose property reference has no property is kept whatever the access rules.
		statement.getColumns().removeIf(column -> column.getPropertyRef().getProperty() != null && !access
			.resolveAccess(column.getPropertyRef().getProperty(), EnumSet.of(AccessControlOperation.Read))
			.contains(AccessControlOperation.Read));
		// Ordinals follow the remaining output order, so index i of a projected array matches
		// field i.
		for (IColumnExpression column : statement.getColumns())
			fieldMetadata.add(new FieldMetadata(column.getAlias(), fieldMetadata.size(), column.getType(),
				xmlPath((ColumnExpression) column)));
	}

	@Override
	public boolean isCacheable() {
		// getReader writes none of the plan's fields, so one plan can make many readers, and each
		// reader rescans storage.
		return true;
	}

	@Override
	public IQueryResultReader getReader() {
		// These names only label the wide internal row; the output names are in fieldMetadata.
		FieldMetadata[] fields = new FieldMetadata[width];
		for (int i = 0; i < width; i++)
			fields[i] = new FieldMetadata("c" + i, i, null, null);
		Level root = levels.get("");
		List<IToople> rows = new ArrayList<IToople>();
		// A fresh Toople is made for each scanned row because the scan operator returns the same
		// tuple every time.
		for (IToople scanned : scan(root)) {
			IToople row = new Toople(fields);
			copy(root, scanned, row);
			rows.add(row);
		}
		// Joining in creation order fills a parent level's slots before any child reads them as
		// join keys.
		for (Level level : levels.values()) {
			if (level != root)
				rows = join(rows, level);
		}

		final IExpression where = statement.getWhere();
		// Only a TRUE condition keeps a row; FALSE and unknown (DBNull) both drop it.
		if (where != null)
			rows.removeIf(row -> !Boolean.TRUE.equals(where.evaluate(row)));
		if (!statement.getOrderBy().isEmpty())
			rows.sort(this::compare);
		// A negative TOP means no limit, and TOP 0 yields no rows. For example, TOP 2 of 5 sorted
		// rows keeps the first two.
		if (statement.getTop() >= 0 && rows.size() > statement.getTop())
			rows = rows.subList(0, statement.getTop());

		List<IColumnExpression> columns = statement.getColumns();
		List<Object[]> values = new ArrayList<Object[]>();
		// Each output column evaluates to a Uri, a null constant, or a read of its slot.
		for (IToople row : rows) {
			Object[] value = new Object[columns.size()];
			for (int i = 0; i < value.length; i++)
				value[i] = columns.get(i).evaluate(row);
			values.add(value);
		}
		return new Reader(values);
	}

	// the level of a navigation path, made with the levels of its prefixes
	private Level level(List<INavigationProperty> navigation) {
		String path = "";
		Level level = levels.get(path);
		// Starting at -1 when levels is empty makes the first pass create the root (property null,
		// path ""); later calls start at 0 and reuse the root. For navigation [A, B], the paths
		// "", "/A" and "/A/B" are looked up in turn, and any missing level is created.
		for (int i = level == null ? -1 : 0; i < navigation.size(); i++) {
			INavigationProperty property = i < 0 ? null : navigation.get(i);
			path += property == null ? "" : "/" + property.getName();
			Level next = levels.get(path);
			if (next == null) {
				next = new Level();
				next.parent = level;
				next.entity = property == null ? statement.getEntityType() : property.getTargetEntityType();
				IEntityTypeMapping mapping = schema.getEntityMapping(next.entity.getIdentity());
				if (mapping == null)
					throw new EntityQueryException(String.format("Entity %s is not mapped.", next.entity.getFullName()));
				// Only the first fragment of the first partition is used; its storage entity names
				// the provider.
				next.fragment = IterableUtils.first(mapping.getPartitions().get(0).getMappingFragments());
				String providerName = next.fragment.getStorageEntityType().getProviderName();
				next.provider = catalog.getDataProvider(providerName);
				if (next.provider == null)
					throw new EntityQueryException(String.format("Data provider %s not found.", providerName));
				levels.put(path, next);
				if (property != null) {
					// the source end's key mappings lead from the source's primary keys to the target's foreign keys
					for (IPrimaryKeyMappingElement keyMapping : property.getRelationship().getSource().getPrimaryKeyMappings()) {
						// Navigating from the source end, the parent supplies the primary key and
						// the target the foreign key; from the other end the roles swap.
						IPropertyReference parentKey = property.isSourceEnd() ? keyMapping.getPrimaryKey() : keyMapping.getForeignKey();
						IPropertyReference key = property.isSourceEnd() ? keyMapping.getForeignKey() : keyMapping.getPrimaryKey();
						// parentKeys holds row slots on the parent, while keys uses indexOf to
						// turn the target's slot into a position within its scanned tuple, the
						// form join hashes.
						next.parentKeys.add(slot(level, parentKey.getName()));
						next.keys.add(next.slots.indexOf(slot(next, key.getName())));
					}
				}
			}
			level = next;
		}
		return level;
	}

	// the row slot of the storage column of a property, requested from the level's scan
	private int slot(Level level, String property) {
		// A property name leads to a storage column through the fragment's mappings; if either
		// link is missing, an exception is thrown.
		IPropertyMapping mapping = level.fragment.getMappings().get(property);
		IProperty column = mapping == null ? null
			: level.fragment.getStorageEntityType().getProperties().get(mapping.getColumn());
		if (column == null)
			throw new EntityQueryException(String.format("Property %s of entity %s is not mapped.", property,
				level.entity.getFullName()));
		// Asking twice for a column returns its first slot, so each column is scanned once per
		// level. Example: root asks for Name (slot 0), level /A asks for ID (slot 1), root asks
		// for Name again and gets 0; width is then 2.
		int i = level.columns.indexOf(column);
		if (i < 0) {
			level.columns.add(column);
			level.slots.add(width++);
			i = level.columns.size() - 1;
		}
		return level.slots.get(i);
	}

	private Iterable<IToople> scan(Level level) {
		// copy and key read position i of each scanned tuple as columns[i], so the columns are
		// passed in that order.
		return level.provider.createRelation(() -> level.fragment.getStorageEntityType().getIdentity(), level.columns);
	}

	// scan operators reuse their tuple: values are copied into the row
	private static void copy(Level level, IToople scanned, IToople row) {
		for (int i = 0; i < level.slots.size(); i++)
			row.set(level.slots.get(i), scanned.get(i));
	}

	// left join: each row once per matching instance of the level, or once with nulls
	private List<IToople> join(List<IToople> rows, Level level) {
		// Instances whose key has a null value are never indexed, so they join to no row.
		Map<List<String>, List<IToople>> instances = new HashMap<List<String>, List<IToople>>();
		for (IToople scanned : scan(level)) {
			List<String> key = key(scanned, level.keys);
			if (key != null)
				instances.computeIfAbsent(key, k -> new ArrayList<IToople>()).add(scanned.copy());
		}
		List<IToople> joined = new ArrayList<IToople>();
		for (IToople row : rows) {
			// A parent row with a null key gets a null key list, which matches nothing, so the row
			// passes through unchanged. A parent key of 5 with two instances keyed "5" gives two
			// rows.
			List<IToople> matches = instances.get(key(row, level.parentKeys));
			if (matches == null)
				joined.add(row);
			else {
				for (IToople match : matches) {
					IToople copy = row.copy();
					copy(level, match, copy);
					joined.add(copy);
				}
			}
		}
		return joined;
	}

	// the key values compared without case, null when a value is null
	private static List<String> key(IToople tuple, List<Integer> ordinals) {
		List<String> key = new ArrayList<String>();
		for (int ordinal : ordinals) {
			Object value = tuple.get(ordinal);
			if (Expression.isNull(value))
				return null;
			// Matching on lowercase text makes 5 and "5", or "ab" and "AB", equal keys.
			key.add(value.toString().toLowerCase());
		}
		return key;
	}

	// ORDER BY; nulls first
	private int compare(IToople a, IToople b) {
		for (Map.Entry<IExpression, Boolean> order : statement.getOrderBy().entrySet()) {
			Object x = order.getKey().evaluate(a);
			Object y = order.getKey().evaluate(b);
			// Nulls rank below any value before direction is applied. A DESC entry (value true)
			// negates c, so nulls come last when descending. Example: null against 3 gives -1
			// ascending and 1 descending.
			int c = Expression.isNull(x) ? (Expression.isNull(y) ? 0 : -1)
				: Expression.isNull(y) ? 1 : ComparisonExpression.compare(x, y);
			if (c != 0)
				return order.getValue() ? -c : c;
		}
		// A tie on every key gives 0; List.sort is stable, so tied rows keep their joined order.
		return 0;
	}

	// Entity (FROM alias), NavigationProperty/Entity per navigation, Property (column alias)
	private XmlPath xmlPath(ColumnExpression column) {
		List<XmlPathSegment> segments = new ArrayList<XmlPathSegment>();
		IEntityType entity = statement.getEntityType();
		// The first segment uses the statement's alias; each navigation target uses its entity
		// name.
		segments.add(new XmlPathEntity(statement.getAlias(), entity.getFullName(), entity.isDynamic()));
		for (INavigationProperty navigation : column.getNavigation()) {
			entity = navigation.getTargetEntityType();
			segments.add(new XmlPathSegment(ElementType.NavigationProperty, navigation.getName()));
			segments.add(new XmlPathEntity(entity.getName(), entity.getFullName(), entity.isDynamic()));
		}
		segments.add(new XmlPathProperty(column.getAlias(), null));
		return new XmlPath(segments);
	}

	/**
	 * The Uri of a level's entity: its keys and, for a hosted entity, its host's Uri followed by the navigation
	 * property to it. A host's keys are read from the foreign keys that its key mappings name.
	 */
	private class UriExpression extends Expression {
		private final String systemIdentifier;
		private final List<String> names = new ArrayList<String>();
		private final List<Map<String, Integer>> keys = new ArrayList<Map<String, Integer>>();

		UriExpression(Level level) {
			super(new TypeInformation(String.class));
			systemIdentifier = level.provider.getProviderInfo().getSystemIdentifier();
			// Maps a property name of the entity visited in this pass to the level entity's
			// property that holds its value; null means names are the level entity's own.
			Map<String, String> properties = null;
			for (IEntityType entity = level.entity; entity != null;) {
				IRelationship host = entity.getHostRelationship();
				Map<String, String> hostProperties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				if (host != null) {
					// The host's key values come from this entity's foreign keys, translated into
					// level property names for the next pass.
					for (IPrimaryKeyMappingElement keyMapping : host.getSource().getPrimaryKeyMappings())
						hostProperties.put(keyMapping.getPrimaryKey().getName(),
							property(properties, keyMapping.getForeignKey().getName()));
				}
				Map<String, Integer> levelKeys = new LinkedHashMap<String, Integer>();
				for (IPropertyReference key : entity.getAllKeys()) {
					// Keys that are foreign keys to the host are skipped here, because they appear
					// in the host's filter.
					if (host == null || !IterableUtils.any(host.getSource().getPrimaryKeyMappings(),
						keyMapping -> keyMapping.getForeignKey().getName().equalsIgnoreCase(key.getName())))
						levelKeys.put(key.getName(), slot(level, property(properties, key.getName())));
				}
				// Prepending makes index 0 the outermost host and the last index the level's own
				// entity.
				keys.add(0, levelKeys);
				// The outermost entity is named by its identity, and each hosted one by its host's
				// navigation property.
				names.add(0, host == null ? entity.getIdentity() : host.getSource().getPropertyName());
				properties = hostProperties;
				entity = host == null ? null : host.getSource().getEntityType();
			}
		}

		private String property(Map<String, String> properties, String name) {
			return properties == null ? name : properties.get(name);
		}

		@Override
		public <T> T accept(IQueryExpressionVisitorOfT<T> visitor) {
			return visitor.visit((IExpression) this);
		}

		@Override
		public Object evaluate(IToople tuple) {
			SwisUriFilter[] filters = new SwisUriFilter[keys.size()];
			for (int i = 0; i < filters.length; i++) {
				filters[i] = new SwisUriFilter();
				for (Map.Entry<String, Integer> key : keys.get(i).entrySet()) {
					Object value = tuple.get(key.getValue());
					// A null value in any key makes the whole Uri DBNull.
					if (isNull(value))
						return DBNull.Value;
					filters[i].put(key.getKey(), (String) TypeHelper.changeType(value, String.class));
				}
			}
			SwisUriNavigation navigation = null;
			// The chain is built from the innermost entity outward, so filters[1] ends up as the
			// outer navigation wrapping the rest. With a single entity the loop does not run and
			// navigation stays null.
			for (int i = filters.length - 1; i > 0; i--) {
				SwisUriNavigation outer = new SwisUriNavigation(names.get(i), filters[i]);
				outer.setNavigation(navigation);
				navigation = outer;
			}
			return new SwisUri(systemIdentifier, names.get(0), filters[0], navigation).toString();
		}

		@Override
		public String toString() {
			return "Uri";
		}
	}

	private class Reader implements IDetailedQueryResultReader {
		private final List<Object[]> rows;
		private int index = -1;

		Reader(List<Object[]> rows) {
			this.rows = rows;
		}

		@Override
		public void beginEnumeration() {
			index = -1;
		}

		@Override
		public boolean moveNext() {
			// index stops at rows.size(), so calls after the end keep returning false until
			// beginEnumeration rewinds it.
			if (index < rows.size())
				index++;
			return index < rows.size();
		}

		@Override
		public void close() {
		}

		@Override
		public int getFieldCount() {
			return fieldMetadata.size();
		}

		@Override
		public String getName(int i) {
			return fieldMetadata.get(i).getName();
		}

		@Override
		public Class<?> getFieldType(int i) {
			return fieldMetadata.get(i).getFieldType().getClrType();
		}

		@Override
		public Object get(int i) {
			// Valid only after moveNext has returned true; before that, index is -1.
			return rows.get(index)[i];
		}

		@Override
		public Object get(String name) {
			// The name match ignores case, and the first matching field wins.
			for (FieldMetadata field : fieldMetadata) {
				if (field.getName().equalsIgnoreCase(name))
					return get(field.getOrdinal());
			}
			throw new EntityQueryException(String.format("The result has no column %s.", name));
		}

		@Override
		public IQueryExpr getQuery() {
			return statement;
		}

		@Override
		public Iterable<FieldMetadata> getFieldMetadata() {
			return fieldMetadata;
		}

		@Override
		public ReturnFormat getReturnFormat() {
			return statement.getFormat() == null ? ReturnFormat.Auto : statement.getFormat();
		}

		/** One element per operator: scan, leftJoin, filter, sort, top, project. */
		@Override
		public void dumpQueryPlan(XMLStreamWriter writer) throws XMLStreamException {
			for (Map.Entry<String, Level> entry : levels.entrySet()) {
				Level level = entry.getValue();
				writer.writeEmptyElement(level.parent == null ? "scan" : "leftJoin");
				if (level.parent != null)
					writer.writeAttribute("navigation", entry.getKey().substring(1));
				writer.writeAttribute("storage", level.fragment.getStorageEntityType().getIdentity());
				writer.writeAttribute("provider", level.fragment.getStorageEntityType().getProviderName());
				// Lists every column the level scans, including those added for join keys and
				// Uris.
				writer.writeAttribute("columns", String.join(",", IterableUtils.select(level.columns, IProperty::getName)));
			}
			if (statement.getWhere() != null) {
				writer.writeEmptyElement("filter");
				writer.writeAttribute("condition", statement.getWhere().toString());
			}
			if (!statement.getOrderBy().isEmpty()) {
				writer.writeEmptyElement("sort");
				writer.writeAttribute("by", String.join(",", IterableUtils.select(statement.getOrderBy().entrySet(),
					order -> order.getKey() + (order.getValue() ? " DESC" : ""))));
			}
			if (statement.getTop() >= 0) {
				writer.writeEmptyElement("top");
				writer.writeAttribute("count", Integer.toString(statement.getTop()));
			}
			writer.writeEmptyElement("project");
			writer.writeAttribute("columns", String.join(",", IterableUtils.select(fieldMetadata, FieldMetadata::getName)));
		}
	}
}
