/*
 * Fronts schema-driven data access: after initialization it answers SWQL queries, verb invocations
 * and create/read/update/delete requests. Each call builds a fresh QueryExecutionContext from the
 * current principal and hands it to QueryProcessor, a VerbExecutorContext or CrudProcessor.
 * doInitialize fills the shared InformationServiceHost registry, picks a limitation provider,
 * optionally creates and starts a Broker, and initializes the endpoint info. Every public
 * operation except the setters and shutdown throws IllegalStateException until that has happened.
 * Timed operations report their duration to logLongRunningQuery, and change indications go to the
 * broker when one exists.
 */
package com.telletix.informationservice;

import com.telletix.data.ArgumentException;
import com.telletix.data.ArgumentNullException;
import com.telletix.data.addons.IClaimsProvider;
import com.telletix.data.addons.IEndpointInfo;
import com.telletix.data.addons.IIndicationReporter;
import com.telletix.data.addons.IInformationService;
import com.telletix.data.addons.IPrincipalProvider;
import com.telletix.data.addons.IQueryPlanCache;
import com.telletix.data.addons.IQueryPlanCacheManager;
import com.telletix.data.addons.PropertyBag;
import com.telletix.data.addons.accesscontrol.AccessControlManager;
import com.telletix.data.addons.accesscontrol.ClaimSet;
import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.IEntityVerb;
import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.entity.schemamodel.ISchemaFactory;
import com.telletix.data.entity.schemamodel.SchemaFactory;
import com.telletix.data.query.IDataProviderCatalog;
import com.telletix.data.query.ILimitationProvider;
import com.telletix.data.query.IQueryExecutionContext;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.query.QueryExecutionContext;
import com.telletix.data.query.ToopleFactory;
import com.telletix.data.query.engine.QueryProcessor;
import com.telletix.data.query.expressions.IExpressionFactory;
import com.telletix.data.swql.ISwqlExpressionFactory;
import com.telletix.data.swql.ISwqlParser;
import com.telletix.data.swql.parsetree.ParseTreeFacade;
import com.telletix.data.util.Callback;
import com.telletix.data.util.StringUtils;
import com.telletix.data.util.SwisUri;
import com.telletix.data.verb.IVerbCache;
import com.telletix.data.verb.VerbExecutorContext;
import com.telletix.informationservice.changebroker.Broker;
import com.telletix.informationservice.changebroker.IChangeBrokerDAL;
import com.telletix.informationservice.changebroker.IInProcessInformationService;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.StopWatch;

public class InformationService
	implements IInformationService, IInProcessInformationService, IIndicationReporter, ApplicationContextAware {

	private static Logger log = LoggerFactory.getLogger(InformationService.class);

	/** Queries running longer than this many milliseconds are logged as long-running */
	private static final long longRunningQueryTime = 15_000;

	/**
	 * Read twice per operation: once inside GetAccessControlManager and once more for the
	 * principal stored in the execution context.
	 */
	@Autowired
	private IPrincipalProvider principalProvider;

	/**
	 * Not injected; doInitialize sets it from the application context or falls back to
	 * NullLimitationProvider, so it is null until initialization runs.
	 */
	private ILimitationProvider limitationProvider;

	/**
	 * Optional; without it, every authenticated principal gets AccessControlManager.Null instead
	 * of a claims-based manager.
	 */
	@Autowired(required = false)
	private IClaimsProvider claimsProvider;

	/**
	 * doInitialize and shutdown cast this to EndpointInfo, so the injected bean must be that class
	 * or a ClassCastException follows.
	 */
	@Autowired
	private IEndpointInfo info;

	@Autowired
	private IDataProviderCatalog dataProviderCatalog;

	@Autowired
	private IExpressionFactory expressionFactory;

	@Autowired
	private IQueryPlanCache queryPlanCache;

	@Autowired
	private IQueryPlanCacheManager queryPlanCacheManager;

	@Autowired
	private IChangeBrokerDAL changeBrokerDAL;

	/**
	 * Only read by doInitialize; changing it afterwards neither creates nor stops a broker.
	 */
	public boolean isBrokerServiceEnabled() {
		return isBrokerServiceEnabled;
	}

	public void setBrokerServiceEnabled(boolean isBrokerServiceEnabled) {
		this.isBrokerServiceEnabled = isBrokerServiceEnabled;
	}

	/**
	 * Stays null when the broker service is disabled; doInitialize and reportIndication both check
	 * for that.
	 */
	private Broker broker;

	/**
	 * Passed to EndpointInfo.initialize and to every QueryExecutionContext built here.
	 */
	private String endpointName = "";

	/**
	 * Handed to EndpointInfo.initialize once, so changes after initialization have no effect
	 * through this class.
	 */
	private List<String> schemaDirectories = new ArrayList<>();

	private List<String> schemaResources = new ArrayList<>();

	/**
	 * Registry shared with the Broker, EndpointInfo and CrudProcessor; doInitialize fills it once.
	 */
	private InformationServiceHost serviceHost = new InformationServiceHost();

	/**
	 * Set by Spring through setApplicationContext; doInitialize registers it in the service host.
	 */
	private ApplicationContext applicationContext;

	/**
	 * When false, the caller must invoke doInitialize itself before any operation will run.
	 */
	private boolean initializeOnStartUp = true;

	/**
	 * Set only as the last step of doInitialize, so if any earlier step throws it stays false and
	 * a later doInitialize call runs the whole setup again.
	 */
	private boolean isInitialized = false;

	private boolean isBrokerServiceEnabled = true;

	public IVerbCache getVerbs() {
		return info.getVerbs();
	};

	/**
	 * The name of the service endpoint
	 */
	public String getEndpointName() {
		return endpointName;
	}

	/**
	 * The name of the service endpoint
	 * 
	 * @param endpointName
	 */
	public void setEndpointName(String endpointName) {
		this.endpointName = endpointName;
	}

	public IEndpointInfo getEndpointInfo() {
		return info;
	}

	public List<String> getSchemaDirectories() {
		return schemaDirectories;
	}

	public void setSchemaDirectories(List<String> schemaDirectories) {
		this.schemaDirectories = schemaDirectories;
	}

	public List<String> getSchemaResources() {
		return schemaResources;
	}

	public void setSchemaResources(List<String> schemaResources) {
		this.schemaResources = schemaResources;
	}

	public void setInitializeOnStartUp(boolean initializeOnStartUp) {
		this.initializeOnStartUp = initializeOnStartUp;
	}

	// Runs doInitialize() after construction unless initialization on startup is disabled
	@PostConstruct
	public void initialize() {
		if (initializeOnStartUp)
			doInitialize();
	}

	/**
	 * Synchronized and guarded by isInitialized, so concurrent or repeated calls set up the host,
	 * broker and endpoint only once.
	 */
	public synchronized void doInitialize() {
		if (isInitialized)
			return;

		log.debug("Initializing InformationService");
		// Registers this instance under both service interfaces so components resolving them from
		// the host reach back to this service.
		serviceHost.add(IInformationService.class, this);
		serviceHost.add(IInProcessInformationService.class, this);

		// add direct service accessors for most common services
		serviceHost.addProvider(ISchema.class, new Callback<ISchema>() {
			// A provider is resolved on every lookup, so the host returns whatever schema the
			// endpoint info holds at lookup time, not at registration.
			public ISchema invoke() {
				return info.getSchema();
			}
		});
		serviceHost.addProvider(ISwqlExpressionFactory.class, new Callback<ISwqlExpressionFactory>() {
			// A new SWQL expression factory is built for each lookup rather than shared.
			public ISwqlExpressionFactory invoke() {
				return ParseTreeFacade.makeSwqlExpressionFactory(dataProviderCatalog);
			}
		});

		// InformationServiceHost.add throws ArgumentNullException for a null implementation, so
		// each of these collaborators, including the application context, must be set by now.
		serviceHost.add(IQueryPlanCache.class, queryPlanCache);
		serviceHost.add(IQueryPlanCacheManager.class, queryPlanCacheManager);
		serviceHost.add(ISwqlParser.class, ParseTreeFacade.makeSwqlParser());
		serviceHost.add(ISchemaFactory.class, new SchemaFactory());
		serviceHost.add(IToopleFactory.class, new ToopleFactory());
		serviceHost.add(IExpressionFactory.class, expressionFactory);
		serviceHost.add(ApplicationContext.class, applicationContext);
		serviceHost.add(IDataProviderCatalog.class, dataProviderCatalog);
		serviceHost.add(IChangeBrokerDAL.class, changeBrokerDAL);

		// The bean name only gates the lookup; the bean itself is then fetched by type, which
		// Spring rejects when several ILimitationProvider beans exist.
		if (applicationContext != null && applicationContext.containsBean("limitationProvider"))
			limitationProvider = applicationContext.getBean(ILimitationProvider.class);
		else
			limitationProvider = new NullLimitationProvider();

		// The broker is registered in the host before EndpointInfo.initialize receives that host.
		if (isBrokerServiceEnabled) {
			broker = new Broker(serviceHost);
			serviceHost.add(Broker.class, broker);
		}

		((EndpointInfo) info).initialize(endpointName, serviceHost, getSchemaDirectories(), getSchemaResources());

		// The broker's query engine is initialized and started only after the endpoint info has
		// been initialized with the same host.
		if (broker != null) {
			broker.InitializeQueryEngine(serviceHost);
			broker.start();
		}
		isInitialized = true;
		log.debug("InformationService initialization finished");
	}

	/**
	 * Checks that the entity and verb exist in the schema, publishes a context for the current
	 * thread, then runs the verb through its executor context and times only the invocation
	 * itself.
	 */
	public Object invoke(String entity, String verb, Object... parameters) throws Throwable {
		if (!isInitialized)
			throw new IllegalStateException("InformationService has not been initialized");

		IEntityType entityType = info.getSchema().getEntity(entity);
		if (entityType == null)
			throw new ArgumentException(String.format("Unknown entity '%s'", entity));

		IEntityVerb verbElement = entityType.getVerb(verb, false);
		if (verbElement == null)
			throw new ArgumentException(String.format("Entity '%s' does not have a verb '%s'",
				entity, verb));

		// Access rights are resolved once per call from the current principal, before the context
		// is built.
		AccessControlManager accessControlManager = GetAccessControlManager();

		// The verb receives no context argument, so the context is published through
		// QueryExecutionContext.setCurrent before it runs.
		QueryExecutionContext.setCurrent(new QueryExecutionContext(info.getSchema(), dataProviderCatalog,
			limitationProvider,
			principalProvider.getPrincipal(),
			accessControlManager, info, endpointName));

		VerbExecutorContext context = info.getVerbs().getVerbContext(entity, verb);
		context.setParameters(parameters);
		// If context.invoke throws, the stopwatch is never stopped and no duration is logged for
		// the call.
		StopWatch stopwatch = new StopWatch();
		stopwatch.start("invoking");
		Object result = context.invoke();
		stopwatch.stop();
		// For example, a verb taking 16,000 ms exceeds the 15,000 ms limit and is logged as a
		// warning as well as at debug level.
		logLongRunningQuery(stopwatch.getLastTaskTimeMillis(), String.format("Verb %s.%s", entity, verb));
		return result;
	}


	/**
	 * Queries the data store(s) using the specified Information Service (SWQL) query string.
	 * 
	 * @param query
	 *            The SWQL query to execute; for example, "SELECT Fields FROM Namespace.Entity WHERE Clauses"
	 * @param parameters
	 *            Query parameter values. The entries define the parameter, and the values are defined
	 *            per the parameter's type and the formatting guidelines for that type.
	 * @return Result set reader to traverse the results.
	 */
	public IQueryResultReader query(String query, Map<String, Object> parameters) {
		// Builds a context, copies the caller's parameters into it, publishes it as current and
		// lets QueryProcessor parse and run the query; this path does no timing.
		if (!isInitialized)
			throw new IllegalStateException("InformationService has not been initialized");

		AccessControlManager accessControlManager = GetAccessControlManager();
		IQueryExecutionContext context = new QueryExecutionContext(info.getSchema(), dataProviderCatalog, limitationProvider,
			principalProvider.getPrincipal(),
			accessControlManager, info, endpointName);

		// Parameters must be non-null here; the one-argument overload supplies an empty
		// PropertyBag.
		context.getParameters().putAll(parameters);
		QueryExecutionContext.setCurrent(context);
		return QueryProcessor.processQuery(query, context);
	}

	public void shutdown() {
		((EndpointInfo) info).shutdown();
	}

	/**
	 * Retrieves parameter types for the specified verb of the specified entity.
	 * 
	 * @param entity
	 *            Name of the entity caller wants to invoke.
	 * @param verb
	 *            A named operation on the entity.
	 * @return List of parameter types for the verb identified by the caller.
	 */
	public Class<?>[] getParameters(String entity, String verb) {
		// Performs the same entity and verb checks as invoke, but builds no context and needs no
		// access control, as it only reads the verb's declared parameter types.
		if (!isInitialized)
			throw new IllegalStateException("InformationService has not been initialized");

		IEntityType entityType = info.getSchema().getEntity(entity);
		if (entityType == null)
			throw new ArgumentException(String.format("Unknown entity '%s'", entity));

		IEntityVerb verbElement = entityType.getVerb(verb, false);
		if (verbElement == null)
			throw new ArgumentException(String.format("Entity '%s' does not have a verb '%s'",
				entity, verb));
		VerbExecutorContext context = info.getVerbs().getVerbContext(entity, verb);
		return context.getParameterTypes();
	}

	/**
	 * Always logs at debug; the warning fires only above 15,000 ms, so exactly 15,000 ms gives
	 * just the debug line.
	 */
	private static void logLongRunningQuery(long executionTime, String textToLog) {
		log.debug("Query took {} ms: {}", executionTime, textToLog);
		if (executionTime > longRunningQueryTime)
			log.warn("Support! -- LONG RUNNING QUERY: Query took  {} ms: {}", executionTime, textToLog);
	}


	/**
	 * Follows the pattern shared by the CRUD methods below: validate arguments, build a context,
	 * start the stopwatch just before delegating to CrudProcessor, log and rethrow any failure,
	 * and log the duration in finally.
	 */
	public String create(String entityType, Map<String, Object> properties) throws Throwable {
		if (!isInitialized)
			throw new IllegalStateException("InformationService has not been initialized");

		StopWatch stopwatch = new StopWatch();
		try {
			if (StringUtils.isNullOrEmpty(entityType))
				throw new ArgumentNullException("uri");

			if (properties == null)
				throw new ArgumentNullException("properties");

			AccessControlManager accessControlManager = GetAccessControlManager();
			IQueryExecutionContext context = new QueryExecutionContext(info.getSchema(), dataProviderCatalog,
					limitationProvider, principalProvider.getPrincipal(), accessControlManager, info, endpointName);
			// Started only after validation and context construction, so a rejected argument
			// leaves it idle and the finally block logs no duration.
			stopwatch.start("create");
			return CrudProcessor.create(serviceHost, entityType, properties, context);
		} catch (Throwable e) {
			log.error("Error with create operation {}", entityType, e);
			throw e;
		} finally {
			// isRunning is true only when start was reached, so timing is logged for delegated
			// work, whether it succeeded or threw.
			if (stopwatch.isRunning()) {
				stopwatch.stop();
				logLongRunningQuery(stopwatch.getLastTaskTimeMillis(), String.format("LONG RUNNING CREATE: %s", entityType));
			}
		}
	}


	/**
	 * Returns the entity's properties as CrudProcessor reads them; the URI is parsed inside the
	 * timed region, so a parse failure is also logged and timed.
	 */
	public Map<String, Object> read(String uri) throws Throwable {
		if (!isInitialized)
			throw new IllegalStateException("InformationService has not been initialized");

		StopWatch stopwatch = new StopWatch();
		try {
			if (uri == null)
				throw new ArgumentNullException("uri");

			AccessControlManager accessControlManager = GetAccessControlManager();
			IQueryExecutionContext context = new QueryExecutionContext(info.getSchema(), dataProviderCatalog,
					limitationProvider, principalProvider.getPrincipal(), accessControlManager, info, endpointName);
			stopwatch.start("read");
			SwisUri swisUri = SwisUri.Parse(uri);
			return CrudProcessor.read(serviceHost, swisUri, context);
		} catch (Throwable e) {
			log.error("Error with read operation {}", uri, e);
			throw e;
		} finally {
			if (stopwatch.isRunning()) {
				stopwatch.stop();
				logLongRunningQuery(stopwatch.getLastTaskTimeMillis(), String.format("LONG RUNNING READ: %s", uri));
			}
		}
	}


	/**
	 * Same flow as read, passing the parsed URI and the property map to CrudProcessor.update.
	 */
	public void update(String uri, Map<String, Object> propertiesToUpdate) throws Throwable {
		if (!isInitialized)
			throw new IllegalStateException("InformationService has not been initialized");

		StopWatch stopwatch = new StopWatch();
		try {
			if (uri == null)
				throw new ArgumentNullException("uri");

			if (propertiesToUpdate == null)
				throw new ArgumentNullException("propertiesToUpdate");

			AccessControlManager accessControlManager = GetAccessControlManager();
			IQueryExecutionContext context = new QueryExecutionContext(info.getSchema(), dataProviderCatalog,
					limitationProvider, principalProvider.getPrincipal(), accessControlManager, info, endpointName);
			stopwatch.start("update");
			SwisUri swisUri = SwisUri.Parse(uri);
			CrudProcessor.update(serviceHost, swisUri, propertiesToUpdate, context);
		} catch (Throwable e) {
			log.error("Error with update operation {}", uri, e);
			throw e;
		} finally {
			if (stopwatch.isRunning()) {
				stopwatch.stop();
				logLongRunningQuery(stopwatch.getLastTaskTimeMillis(), String.format("LONG RUNNING UPDATE: %s", uri));
			}
		}
	}


	/**
	 * Parses every URI before delegating; the first one that fails to parse aborts the call before
	 * CrudProcessor sees any of them.
	 */
	public void bulkUpdate(String[] uris, Map<String, Object> propertiesToUpdate) throws Throwable {
		if (!isInitialized)
			throw new IllegalStateException("InformationService has not been initialized");

		StopWatch stopwatch = new StopWatch();
		try {
			if (uris == null)
				throw new ArgumentNullException("uris");

			if (propertiesToUpdate == null)
				throw new ArgumentNullException("propertiesToUpdate");

			AccessControlManager accessControlManager = GetAccessControlManager();
			IQueryExecutionContext context = new QueryExecutionContext(info.getSchema(), dataProviderCatalog,
					limitationProvider, principalProvider.getPrincipal(), accessControlManager, info, endpointName);
			stopwatch.start("bulkUpdate");
			// Sized to the input, and keeps the caller's order of URIs.
			List<SwisUri> swisUris = new ArrayList<SwisUri>(uris.length);
			for (int index = 0; index < uris.length; ++index) {
				swisUris.add(SwisUri.Parse(uris[index]));
			}
			CrudProcessor.bulkUpdate(serviceHost, swisUris, propertiesToUpdate, context);
		} catch (Throwable e) {
			log.error("Error with bulkUpdate operation {}", StringUtils.join(uris, ","), e);
			throw e;
		} finally {
			if (stopwatch.isRunning()) {
				stopwatch.stop();
				logLongRunningQuery(stopwatch.getLastTaskTimeMillis(), String.format("LONG RUNNING BULK UPDATE: %s", StringUtils.join(uris, ",")));
			}
		}
	}


	/**
	 * Same flow as read, ending in CrudProcessor.delete.
	 */
	public void delete(String uri) throws Throwable {
		if (!isInitialized)
			throw new IllegalStateException("InformationService has not been initialized");

		StopWatch stopwatch = new StopWatch();
		try {
			if (uri == null)
				throw new ArgumentNullException("uri");

			AccessControlManager accessControlManager = GetAccessControlManager();
			IQueryExecutionContext context = new QueryExecutionContext(info.getSchema(), dataProviderCatalog,
					limitationProvider, principalProvider.getPrincipal(), accessControlManager, info, endpointName);
			stopwatch.start("delete");
			SwisUri swisUri = SwisUri.Parse(uri);
			CrudProcessor.delete(serviceHost, swisUri, context);
		} catch (Throwable e) {
			log.error("Error with delete operation {}", uri, e);
			throw e;
		} finally {
			if (stopwatch.isRunning()) {
				stopwatch.stop();
				logLongRunningQuery(stopwatch.getLastTaskTimeMillis(), String.format("LONG RUNNING DELETE: %s", uri));
			}
		}
	}


	/**
	 * Same flow as bulkUpdate without a property map; an empty array still reaches
	 * CrudProcessor.bulkDelete with an empty list.
	 */
	public void bulkDelete(String[] uris) throws Throwable {
		if (!isInitialized)
			throw new IllegalStateException("InformationService has not been initialized");

		StopWatch stopwatch = new StopWatch();
		try {
			if (uris == null)
				throw new ArgumentNullException("uri");

			AccessControlManager accessControlManager = GetAccessControlManager();
			IQueryExecutionContext context = new QueryExecutionContext(info.getSchema(), dataProviderCatalog,
					limitationProvider, principalProvider.getPrincipal(), accessControlManager, info, endpointName);
			stopwatch.start("bulkDelete");
			List<SwisUri> swisUris = new ArrayList<SwisUri>(uris.length);
			for (int index = 0; index < uris.length; ++index) {
				swisUris.add(SwisUri.Parse(uris[index]));
			}
			CrudProcessor.bulkDelete(serviceHost, swisUris, context);
		} catch (Throwable e) {
			log.error("Error with bulk delete operation {}", StringUtils.join(uris, ","), e);
			throw e;
		} finally {
			if (stopwatch.isRunning()) {
				stopwatch.stop();
				logLongRunningQuery(stopwatch.getLastTaskTimeMillis(), String.format("LONG RUNNING BULK DELETE: %s", StringUtils.join(uris, ",")));
			}
		}
	}


	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * Chooses access in three cases: the UnknownPrincipal singleton, compared by reference, gets
	 * full access; any other principal gets a manager built from its claims when a claims provider
	 * exists; otherwise AccessControlManager.Null.
	 */
	private AccessControlManager GetAccessControlManager() {
		Principal principal = principalProvider.getPrincipal();
		if (principal == PrincipalProvider.UnknownPrincipal) {
			return AccessControlManager.FullAccess;
		}

		if (claimsProvider != null) {
			ClaimSet claims = claimsProvider.getClaimsForUser(principal);
			return AccessControlManager.fromClaims(new ClaimSet[] { claims });
		}

		return AccessControlManager.Null;
	}

	/**
	 * Convenience overload that runs the query with an empty parameter set.
	 */
	public IQueryResultReader query(String query) throws Throwable {
		return query(query, new PropertyBag());
	}

	/**
	 * Still requires initialization, but silently drops the indication when the broker service is
	 * disabled and no broker exists.
	 */
	@Override
	public void reportIndication(String indicationType, PropertyBag indicationProperties,
															 PropertyBag sourceInstanceProperties) {
		if (!isInitialized)
			throw new IllegalStateException("InformationService has not been initialized");

		if(broker != null) {
			broker.reportIndication(indicationType, indicationProperties, sourceInstanceProperties);
		}
	}
}
