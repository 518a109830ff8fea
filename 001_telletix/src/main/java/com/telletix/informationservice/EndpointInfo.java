/*
 * Loads the endpoint's entity schemas from directories and resources, resolves them against the
 * data provider factory, and builds from the result a set of started data providers, a verb cache
 * and a function registry. These replace the current state together, and the query plan cache is
 * cleared. The class then serves as the catalog for providers, entities and functions, handing
 * each function call to the current registry. The first initialize also starts one polling timer
 * per schema directory, and a change there re-runs initialize. A provider reporting a schema
 * change through schemaChanged triggers the same full reload.
 */
package com.telletix.informationservice;

import com.telletix.data.IServiceHost;
import com.telletix.data.InvalidOperationException;
import com.telletix.data.addons.IEndpointInfo;
import com.telletix.data.addons.IQueryPlanCache;
import com.telletix.data.addons.ISchemaWatcher;
import com.telletix.data.entity.EntitySchemaLoadException;
import com.telletix.data.entity.SchemaError;
import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.IEntityVerb;
import com.telletix.data.entity.schemamodel.IProviderElement;
import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.entity.schemamodel.ISchemaFactory;
import com.telletix.data.entity.schemamodel.ISchemaLoader;
import com.telletix.data.entity.schemamodel.ISchemaProvider;
import com.telletix.data.entity.schemamodel.ISchemaResolveResult;
import com.telletix.data.entity.schemamodel.IStorageElement;
import com.telletix.data.query.BuiltInFunction;
import com.telletix.data.query.IDataProvider;
import com.telletix.data.query.IDataProviderCatalog;
import com.telletix.data.query.IDataProviderFactory;
import com.telletix.data.query.expressions.FunctionInfo;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.IExpressionFactory;
import com.telletix.data.query.expressions.IFunctionExpression;
import com.telletix.data.query.expressions.IFunctionRegistry;
import com.telletix.data.util.StringUtils;
import com.telletix.data.util.TypeInformation;
import com.telletix.data.verb.IVerbCache;
import com.telletix.data.verb.VerbCache;
import com.telletix.informationservice.changebroker.Broker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class EndpointInfo implements IEndpointInfo, IDataProviderCatalog, ApplicationContextAware, ISchemaWatcher
{

	private static Logger log = LoggerFactory.getLogger(EndpointInfo.class);

	/**
	 * Stays null until a resolve succeeds, so getSchema and getDataProviderForEntity need a
	 * successful initialize first.
	 */
	private ISchema schema;
	/**
	 * Keys ignore case, so "Orders" and "orders" name the same provider. Each reload replaces the
	 * whole map rather than editing it.
	 */
	private Map<String, IDataProvider> dataProviders = new TreeMap<String, IDataProvider>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Holds one Timer per schema directory. It is filled only by the first initialize, while the
	 * list is still empty.
	 */
	private List<Timer> schemaDirWatchers = new ArrayList<Timer>();
	private VerbCache verbCache = new VerbCache();
	private List<String> schemaResources;
	private List<String> schemaDirectories;
	private InformationServiceHost serviceHost;
	/**
	 * Static so that the static makeDataProvider and createVerbCache can use it, which means every
	 * instance shares the last context Spring set.
	 */
	private static ApplicationContext applicationContext;
	/**
	 * Set only by an initialize whose resolve succeeded. The function methods below delegate to it
	 * and need that to have happened.
	 */
	private IFunctionRegistry functionRegistry;

	@Autowired
	private ISchemaLoader schemaLoader;

	@Autowired
	private IQueryPlanCache queryPlanCache;

	@Autowired
	private IDataProviderFactory dataProviderFactory;

	/**
	 * Synchronized because directory timers, schemaChanged and outside callers may all call this.
	 * Their reloads run one at a time on this instance.
	 */
	public synchronized void initialize(String endpointName, InformationServiceHost serviceHost,
	                       List<String> schemaDirectories, List<String> schemaResources)
	{
		// The arguments are stored first so that watcher callbacks and schemaChanged can repeat
		// the call with the same settings.
		setName(endpointName);
		setSchemaDirectories(schemaDirectories);
		setSchemaResources(schemaResources);
		setServiceHost(serviceHost);

		// Reload the schema and reset all data providers and related items
		ISchemaFactory schemaFactory = serviceHost.getServiceType(ISchemaFactory.class);
		IExpressionFactory expressionFactory = serviceHost.getServiceType(IExpressionFactory.class);
		// Each reload gets a fresh registry seeded with the built-in functions, so functions from
		// earlier providers do not carry over.
		IFunctionRegistry newFunctionRegistry = new FunctionRegistry(BuiltInFunction.getFunctions(), expressionFactory);

		ISchema loadedSchema = schemaLoader.loadSchemas(schemaDirectories, schemaResources);

		// Resolve the loaded schema against the data provider factory
		ISchemaResolveResult resolveResult = null;
		try
		{
			resolveResult = schemaFactory.resolve(loadedSchema, dataProviderFactory);

			// Errors found during resolve are logged even when resolve returns normally.
			printResolveResult(resolveResult.getErrors());

			loadedSchema = resolveResult.getSchema();
		} catch (EntitySchemaLoadException schemaLoadException)
		{
			log.error("Entity schema load failed", schemaLoadException);
		}

		// a failed load keeps the schema loaded before, if any; the watchers below still pick up a fix
		if (resolveResult != null)
		{
			// Providers started with this host get the new registry and schema when they ask for
			// IFunctionRegistry or ISchema, not anything the parent host returns.
			ServiceHostWrapper serviceWrapper = new ServiceHostWrapper(serviceHost, loadedSchema, newFunctionRegistry);

			// Providers that resolve already created are reused by name. The others are built
			// here.
			Map<String, IDataProvider> providers = createProviders(serviceWrapper, schemaFactory,
			        loadedSchema, resolveResult.getProviders());

			VerbCache newVerbCache = createVerbCache(loadedSchema);

			// The four fields are assigned together only after all of them are built.
			schema = loadedSchema;
			dataProviders = providers;
			verbCache = newVerbCache;
			functionRegistry = newFunctionRegistry;

			// Cached plans were built against the previous schema and providers, so they are
			// dropped.
			getQueryPlanCache().clear();
		}

		// if no dir watchers are set up
		if (schemaDirWatchers.size() == 0)
		{
			// start a new watcher for each dir
			for (String schemaDirectory : schemaDirectories)
			{
				// Its onChange runs on the timer's thread.
				DirWatcher watcher = new DirWatcher(schemaDirectory)
				{
					@Override
					protected void onChange(File file, String action)
					{
						// Runs a full reload with the stored settings. Because the timer list is
						// no longer empty, no further timers are started.
						EndpointInfo.this.initialize(EndpointInfo.this.getName(), EndpointInfo.this.getServiceHost(),
						        EndpointInfo.this.getSchemaDirectories(), EndpointInfo.this.getSchemaResources());
						// the change broker matches indications against the reloaded schema
						Broker broker = EndpointInfo.this.getServiceHost().getServiceType(Broker.class);
						if (broker != null)
							broker.InitializeQueryEngine(EndpointInfo.this.getServiceHost());
					}
				};

				// Each Timer has its own thread. The watcher runs now and then every 1000 ms.
				Timer timer = new Timer();
				timer.schedule(watcher, new Date(), 1000);


				schemaDirWatchers.add(timer);
			}
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}


	/**
	 * Walks the schema's provider elements in order. A provider created during resolve is used as
	 * is; any other is fetched as a bean and initialized with the element's settings and
	 * functions. Each provider is then added, started with the wrapping host, and subscribed to
	 * schema changes. Any exception rolls back only that provider and the loop continues. For
	 * example, if provider B's start throws, the returned map holds only A and C.
	 */
	private Map<String, IDataProvider> createProviders(IServiceHost serviceHost, ISchemaFactory schemaFactory, ISchema schema, Map<String, ISchemaProvider> preInitializedProviders)

	{
		Map<String, IDataProvider> dataProviders = new TreeMap<String, IDataProvider>(String.CASE_INSENSITIVE_ORDER);

		for (IProviderElement providerElement : schema.getProviders())
		{
			ISchemaProvider schemaProvider = null;
			IDataProvider dataProvider = null;

			try
			{
				schemaProvider = preInitializedProviders.get(providerElement.getName());
				if (schemaProvider != null)
					dataProvider = (IDataProvider) schemaProvider;
				else
				{
					dataProvider = makeDataProvider(providerElement);

					log.info("Initializing dataprovider {}", providerElement.getName());
					dataProvider.initialize(schemaFactory, providerElement.getSettings(), providerElement.getFunctions());
				}

				if (dataProvider != null)
					dataProviders.put(providerElement.getName(), dataProvider);

				if (dataProvider != null)
				{
					log.info("Starting dataprovider {}", providerElement.getName());
					dataProvider.start(serviceHost);
					dataProvider.addSchemaWatcher(this);
				}
			}
			catch (Exception e)
			{
				// If an exception occurs roll back this provider and continue
				dataProviders.remove(providerElement.getName());
				if (dataProvider != null)
				{
					dataProvider.removeSchemaWatcher(this);
					dataProvider.stop();
				}


				log.error("Error initializing or starting an instance of provider [{}]", providerElement.getTypeName(), e);
			}
		}

		return dataProviders;
	}

	/**
	 * Needs setApplicationContext to have run. The element's type name is used as the bean name,
	 * and Spring's getBean throws when no bean has that name.
	 */
	private static IDataProvider makeDataProvider(IProviderElement providerElement)
	{
		String providerServiceName = providerElement.getTypeName();

		// Instantiate the dataprovider using the application context
		Object bean = applicationContext.getBean(providerServiceName);

		if (bean == null)
			throw new InvalidOperationException(String.format("Error loading provider bean [%s]", providerElement.getTypeName()));

		// A bean that exists but has the wrong type is rejected with an exception, which
		// createProviders catches.
		if (!(bean instanceof IDataProvider))
			throw new InvalidOperationException(String.format("Dataprovider bean [%s] does not implement IDataProvider interface", providerElement.getTypeName()));

		return (IDataProvider) bean;
	}

	/**
	 * Maps Error severity to error logging and Warning to warn logging. Any other severity is
	 * logged at debug.
	 */
	private static void printResolveResult(Iterable<SchemaError> errors)
	{
		for (SchemaError error : errors)
		{

			switch (error.getSeverity())
			{
				case Error:
				{
					log.error(error.toString());
					break;
				}
				case Warning:
				{
					log.warn(error.toString());
					break;
				}
				default:
				{
					log.debug(error.toString());
				}
			}
		}
	}

	@Override
	public IVerbCache getVerbs()
	{
		return verbCache;
	}

	@Override
	public Iterable<IDataProvider> getDataProviders()
	{
		return dataProviders.values();
	}

	@Override
	public IDataProvider getDataProvider(String providerName)
	{
		return dataProviders.get(providerName);
	}

	/**
	 * Returns null when the key names no storage entity. The provider name is then looked up
	 * ignoring case.
	 */
	public IDataProvider getDataProviderForEntity(String key)
	{
		// Get the storageElement and use its provider
		IStorageElement entity = schema.getStorageEntity(key);

		// No storage entity exists with that name
		if (entity == null)
			return null;

		return getDataProvider(entity.getProviderName());
	}

	@Override
	public ISchema getSchema()
	{
		return schema;
	}

	/**
	 * Each verb is registered under its entity's identity and the verb's name.
	 */
	private static VerbCache createVerbCache(ISchema schema)
	{
		VerbCache verbCache = new VerbCache();
		verbCache.setApplicationContext(applicationContext);
		for (IEntityType entity : schema.getEntities())
		{
			// Populate the verb cache
			for (IEntityVerb verb : entity.getVerbs(true))
			{
				// Only verbs with both a method name and a code-behind are registered
				if (!StringUtils.isNullOrEmpty(verb.getMethodName()) && !StringUtils.isNullOrEmpty(verb.getCodeBehind()))
				{
					verbCache.registerVerb(entity.getIdentity(), verb.getName(), verb.getMethodName(), verb.getCodeBehind());
				}
			}

		}

		verbCache.setApplicationContext(applicationContext);

		return verbCache;
	}

	/**
	 * Cancels each directory timer, so disk changes no longer trigger reloads.
	 */
	public void shutdown()
	{
		for (Timer watcher : schemaDirWatchers)
			watcher.cancel();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
	        throws BeansException
	{
		EndpointInfo.applicationContext = applicationContext;
	}

    /**
     * Returns itself, since this class implements the catalog.
     */
    public IDataProviderCatalog getDataProviderCatalog()
    {
        return this;
    }

	public void registerFunctions(IDataProvider provider, Iterable<? extends FunctionInfo> functions)
	{
		this.functionRegistry.registerFunctions(provider, functions);
	}

	public void registerFunction(IDataProvider provider, FunctionInfo function)
	{
		this.functionRegistry.registerFunction(provider, function);
	}

	@Override
	public FunctionInfo getFunction(String functionName)
	{
		return this.functionRegistry.getFunction(functionName);
	}

	public FunctionInfo getFunction(IDataProvider provider, String functionName)
	{
		return this.functionRegistry.getFunction(provider, functionName);
	}

	public TypeInformation getFunctionReturnType(String functionName, Iterable<TypeInformation> paramTypes)
	{
		return this.functionRegistry.getFunctionReturnType(functionName, paramTypes);
	}

	@Override
	public IFunctionExpression makeFunction(String functionName, Iterable<? extends IExpression> arguments)
	{
		return this.functionRegistry.makeFunction(functionName, arguments);
	}

	public IFunctionExpression makeFunction(final String functionName,
	                                        final Iterable<? extends IExpression> arguments,
	                                        final TypeInformation returnType)
	{
		return this.functionRegistry.makeFunction(functionName, arguments, returnType);
	}

	public IQueryPlanCache getQueryPlanCache()
	{
		return this.queryPlanCache;
	}

	/**
	 * Answers IFunctionRegistry and ISchema from this reload's own objects and passes every other
	 * service request to the parent host.
	 */
	static class ServiceHostWrapper implements IServiceHost
	{
		private final IFunctionRegistry _registry;
		private final IServiceHost _parentHost;
		private final ISchema _schema;

		public ServiceHostWrapper(final IServiceHost parent, final ISchema schema, final IFunctionRegistry registry)
		{
			_registry = registry;
			_parentHost = parent;
			_schema = schema;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <S> S getServiceType(Class<S> clazz)
		{
			if (clazz.equals(IFunctionRegistry.class))
			{
				return (S) _registry;
			} else if (clazz.equals(ISchema.class))
				return (S) _schema;

			return _parentHost.getServiceType(clazz);
		}
	}

	/**
	 * @return the schema resources
	 */
	private List<String> getSchemaResources() {
		return schemaResources;
	}

	/**
	 * @return the schema directories
	 */
	private List<String> getSchemaDirectories() {
		return schemaDirectories;
	}

	/**
	 * @return the service host
	 */
	private InformationServiceHost getServiceHost() {
		return serviceHost;
	}

	/**
	 * @param schemaDirectories the schema directories to set
	 */
	private void setSchemaDirectories(List<String> schemaDirectories) {
		this.schemaDirectories = schemaDirectories;
	}

	/**
	 * @param schemaResources the schema resources to set
	 */
	private void setSchemaResources(List<String> schemaResources) {
		this.schemaResources = schemaResources;
	}

	/**
	 * @param serviceHost the service host to set
	 */
	private void setServiceHost(InformationServiceHost serviceHost) {
		this.serviceHost = serviceHost;
	}

	/**
	 * Unsubscribes from the current providers first so they stop calling back. initialize then
	 * subscribes the new set.
	 */
	private void resetSchemasAndDataProviders()
	{
        for (IDataProvider dataProvider : getDataProviders())
        {
            dataProvider.removeSchemaWatcher(this);
        }

		initialize(getName(), getServiceHost(), getSchemaDirectories(), getSchemaResources());
	}

	/**
	 * Stays empty until initialize sets it.
	 */
	private String name = "";

    /**
     * Called by a provider this endpoint subscribed to, on that provider's thread. The reload
     * itself is serialized through initialize.
     */
    public void schemaChanged()
    {
		resetSchemasAndDataProviders();
    }
}
