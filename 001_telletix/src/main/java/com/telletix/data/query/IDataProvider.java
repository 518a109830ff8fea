package com.telletix.data.query;

import com.telletix.data.IServiceHost;
import com.telletix.data.addons.DataProviderInfo;
import com.telletix.data.addons.ISchemaWatcher;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.ISchemaElementLookup;
import com.telletix.data.entity.schemamodel.ISchemaFactory;
import com.telletix.data.entity.schemamodel.ISettingElement;
import com.telletix.data.entity.schemamodel.IStorageElement;
import com.telletix.data.query.expressions.FunctionInfo;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.data.util.TypeInformation;

import java.util.Map;

/**
 * A source of entity data.
 */
public interface IDataProvider {
	void initialize(ISchemaFactory schemaFactory, ISchemaElementLookup<? extends ISettingElement> settings,
			Iterable<FunctionInfo> functions);

	void start(IServiceHost serviceHost);

	void stop();

	void addSchemaWatcher(ISchemaWatcher watcher);

	void removeSchemaWatcher(ISchemaWatcher watcher);

	/**
	 * QueryPlan takes the system identifier of entity Uris from this.
	 */
	DataProviderInfo getProviderInfo();

	Iterable<IProperty> getEntityColumns(String entityName);

	/** Rows of the storage entity with the given columns, in that order. */
	Iterable<IToople> createRelation(IStorageEntityReference entityReference, Iterable<IProperty> columns);

	TypeInformation translateType(String typeLiteralOrAtomId);

	/**
	 * Callers check this before calling create. DataProvider's default returns false, and its
	 * create throws.
	 */
	boolean storageSupportsCreate(IStorageElement storage);

	/** Creates an instance and returns its key columns. */
	Map<String, Object> create(IStorageElement storage, Map<String, Object> columns) throws Throwable;

	/** Adds the columns of another storage of an instance whose key columns are given. */
	void create(IStorageElement storage, Map<String, Object> keyColumns, Map<String, Object> columns) throws Throwable;

	boolean storageSupportsUpdate(IStorageElement storage);

	/**
	 * The same column values are applied to every instance whose key columns are listed.
	 */
	void update(IStorageElement storage, Map<String, Object>[] keyColumnsList, Map<String, Object> columns);

	boolean storageSupportsDelete(IStorageElement storage);

	/**
	 * Deletes every instance whose key columns are listed.
	 */
	void delete(IStorageElement storage, Map<String, Object>[] keyColumnsList);
}
