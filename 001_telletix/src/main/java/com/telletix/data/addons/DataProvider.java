/*
 * Base of data providers that subclasses extend. initialize hands only the provider settings to
 * initializeInternal, and start stores the service host before calling the startInternal hook.
 * Schema watchers are kept in a shared list. Create, update and delete are refused: each
 * storageSupports method returns false and each operation throws UnsupportedOperationException
 * unless a subclass overrides it.
 */
package com.telletix.data.addons;

import com.telletix.data.IServiceHost;
import com.telletix.data.entity.schemamodel.ISchemaElementLookup;
import com.telletix.data.entity.schemamodel.ISchemaFactory;
import com.telletix.data.entity.schemamodel.ISettingElement;
import com.telletix.data.entity.schemamodel.IStorageElement;
import com.telletix.data.query.IDataProvider;
import com.telletix.data.query.expressions.FunctionInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of data providers: keeps the service host and the schema watchers; read-only by default.
 */
public abstract class DataProvider implements IDataProvider {

	private IServiceHost serviceHost;
	/**
	 * Copy-on-write, so the list can be iterated while watchers are added or removed without a
	 * ConcurrentModificationException.
	 */
	private final List<ISchemaWatcher> schemaWatchers = new CopyOnWriteArrayList<ISchemaWatcher>();

	@Override
	public void initialize(ISchemaFactory schemaFactory, ISchemaElementLookup<? extends ISettingElement> settings,
			Iterable<FunctionInfo> functions) {
		// The schema factory and the functions are not passed on, so subclasses see only the
		// settings.
		initializeInternal(settings);
	}

	protected abstract void initializeInternal(ISchemaElementLookup<? extends ISettingElement> settings);

	@Override
	public void start(IServiceHost serviceHost) {
		// Assigned before startInternal so that a subclass can already call getServiceHost inside
		// it.
		this.serviceHost = serviceHost;
		startInternal();
	}

	protected void startInternal() {
	}

	@Override
	public void stop() {
	}

	/**
	 * Null until start has been called.
	 */
	public IServiceHost getServiceHost() {
		return serviceHost;
	}

	@Override
	public void addSchemaWatcher(ISchemaWatcher watcher) {
		// A watcher already in the list, by equals, is not added a second time.
		if (!schemaWatchers.contains(watcher))
			schemaWatchers.add(watcher);
	}

	@Override
	public void removeSchemaWatcher(ISchemaWatcher watcher) {
		schemaWatchers.remove(watcher);
	}

	/** The local host's name; the data of these providers is local. */
	@Override
	public DataProviderInfo getProviderInfo() {
		return LocalProviderInfo;
	}

	/**
	 * Computed once when the class loads and shared by every provider instance.
	 */
	private static final DataProviderInfo LocalProviderInfo = new DataProviderInfo(localHostName(), true);

	private static String localHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// Used when the local host name cannot be resolved.
			return "localhost";
		}
	}

	@Override
	public boolean storageSupportsCreate(IStorageElement storage) {
		return false;
	}

	@Override
	public Map<String, Object> create(IStorageElement storage, Map<String, Object> columns) throws Throwable {
		// A provider that supports creation overrides storageSupportsCreate and both create
		// methods.
		throw new UnsupportedOperationException(unsupported("Create", storage));
	}

	@Override
	public void create(IStorageElement storage, Map<String, Object> keyColumns, Map<String, Object> columns)
			throws Throwable {
		throw new UnsupportedOperationException(unsupported("Create", storage));
	}

	@Override
	public boolean storageSupportsUpdate(IStorageElement storage) {
		return false;
	}

	@Override
	public void update(IStorageElement storage, Map<String, Object>[] keyColumnsList, Map<String, Object> columns) {
		throw new UnsupportedOperationException(unsupported("Update", storage));
	}

	@Override
	public boolean storageSupportsDelete(IStorageElement storage) {
		return false;
	}

	@Override
	public void delete(IStorageElement storage, Map<String, Object>[] keyColumnsList) {
		throw new UnsupportedOperationException(unsupported("Delete", storage));
	}

	private String unsupported(String operation, IStorageElement storage) {
		// The storage's provider name comes first, then the operation, then the storage identity.
		return String.format("Data provider %s does not support %s operation for storage %s.",
			storage.getProviderName(), operation, storage.getIdentity());
	}
}
