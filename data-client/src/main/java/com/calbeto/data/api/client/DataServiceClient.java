package com.calbeto.data.api.client;

import com.calbeto.authentication.token.api.AuthorizationHeaderFactory;
import com.calbeto.authentication.token.api.listener.IdentityChangeListener;
import com.calbeto.data.api.DataObjectField;
import com.calbeto.data.api.Range;
import com.calbeto.data.api.Sort;
import com.calbeto.data.api.client.cache.CacheEntryFactory;
import com.calbeto.data.api.client.cache.DataObjectCache;
import com.calbeto.data.api.client.cache.FieldKeyFactory;
import com.calbeto.data.api.client.cache.config.CacheOptions;
import com.calbeto.data.api.client.cache.config.RelatedObjectConfiguration;
import com.calbeto.data.api.client.exception.ClientException;
import com.calbeto.data.api.client.listener.ClientRequestListener;
import com.calbeto.data.api.client.query.Query;
import com.calbeto.data.api.marshalling.DefaultMarshallerFactory;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.ExtensionGroup;
import com.calbeto.data.api.marshalling.extension.ExtensionProfile;
import com.calbeto.data.api.marshalling.extension.ExtensionProfileManager;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;
import com.calbeto.data.field.api.fields.FieldField;
import com.calbeto.data.notification.api.client.NotificationClient;
import com.calbeto.data.notification.api.client.NotificationFilter;
import com.calbeto.data.notification.api.objects.ModificationMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.CacheManager;

import org.apache.commons.httpclient.HttpClient;

public abstract class DataServiceClient<T extends DataObject> implements DataService<T>, IdentityChangeListener
{
	//TODO: concrete client implementations (not generics-based) will be able to define their own ExtensionProfiles
	private static final ExtensionProfile extensionProfile;
	static
	{
		try
		{
			extensionProfile = ExtensionProfileManager.getInstance().getExtensionProfile();
		}
		catch (ExtensionDefinitionException e)
		{
			// TODO: handle error case during startup of getting extension profile.
			throw new RuntimeException(e);
		}
	}

	private RawDataServiceClient rawClient;

	protected String baseUrl;
	protected String schemaVersion;
	
	protected AuthorizationHeaderFactory authorization;
	
	// encapsulates marshaling behavior
	protected HttpPayloadTranslatorFactory httpPayloadTranslatorFactory;

	// cache configuration
	protected CacheOptions<T> cacheOptions;
	protected CacheManager cacheManager;
	protected DataObjectCache<T> cache = null;
	protected NotificationClient notificationClient = null;

	// tells the client whether or not to use the JSON or RSS data marshaler
	protected PayloadForm payloadForm;

	// does the client response stay as a stream of entries or should it read them all into memory and return a feed object?
	protected boolean streamingResults = false;

	protected boolean fieldEndpointEnabled = false;

	/**
	 * <p>Creates a new client for the specified {@link DataObject} type. This enables you to create
	 * a {@link DataServiceClient} without having to code a concrete class.</p>
	 * <p>Note: the returned {@link DataServiceClient} will use the default marshaller for the latest version of the schema available.</p>
	 * 
	 * @param baseUrl Base url of the Data Service.
	 * @param authorization {@link AuthorizationHeaderFactory} Specifies the header that will be added to requests that authenticate with the Data Service.
	 * @param dataObjectClass Implementation class of the object managed by the client.
	 * 
	 * @return {@link DataServiceClient}
	 */
	public static <T extends DataObject> DataServiceClient<T> newClient(String baseUrl, AuthorizationHeaderFactory authorization, final Class<T> dataObjectClass)
	{
		return new DataServiceClient<T>(baseUrl, authorization)
		{
			@Override
			protected Class<T> getGenericClass()
			{
				return dataObjectClass;
			}
		};
	}

	/**
	 * <p>This constructor sets all attributes of the client except the endpoint for the Data Service, and uses JSON as the
	 * payload form. Therefore, a new instance of this class would need to define what its endpoint (relative to the baseUrl) is.</p>
	 * 
	 * @param baseUrl Base url of the Data Service.
	 */
	public DataServiceClient(String baseUrl, AuthorizationHeaderFactory authorization)
	{
		this.baseUrl = baseUrl;
		if (!this.baseUrl.endsWith("/"))
		{
			this.baseUrl = this.baseUrl + "/";
		}
		
		// getGenericClass() runs while this superclass constructor runs, before any subclass field
		// initializers. An override must therefore not depend on instance fields of the subclass.
		// If no extension group is registered for the class, the schema defaults to 1.0.0.
		ExtensionGroup extensionGroup = extensionProfile.getExtensionGroup(getGenericClass());
		schemaVersion = (extensionGroup == null ? new SchemaVersion(1, 0, 0) : extensionGroup.getHighestVersion()).toString();
		this.authorization = authorization;
		// The authorization factory keeps a reference to this client, so identityChanged() is
		// called on it whenever the identity changes.
		this.authorization.addIdentityChangeListener(this);
		// payloadForm is still null here, so this call is never a no-op and always builds the
		// translator factory. rawClient does not exist yet; getRawClient() applies payloadForm
		// when it creates it.
		setPayloadForm(PayloadForm.JSON);
	}

	protected DataServiceClient(String baseUrl, String schema, AuthorizationHeaderFactory authorization)
	{
		this(baseUrl, authorization);
		// setSchema forces creation of the raw client with the base URL and payload form already
		// set by the other constructor.
		setSchema(schema);
	}

	@Override
	protected void finalize()
		throws Throwable
	{
		// Called by the garbage collector, at most once per object, before the object is collected.
		try
		{
			// Stops the notification listener and clears the cache if the client is collected
			// without destroyCache() being called.
			destroyCache();
		}
		finally
		{
			super.finalize();
		}
	}
	
	/**
	 * <p><b>Make sure the subtype of DataObject that is used in the generic definition of this
	 * class matches the class you actually return here.</b> For example,</p>
	 * <p>WRONG: DataServiceClient&lt;A&gt; ... protected Class&lt;B&gt; getGenericClass() ...</p>
	 * 
	 * @return Generic class of {@link DataObject} object made available by this client.
	 */
	protected abstract Class<T> getGenericClass();
	
	@Override
	public Class<T> getDataObjectClass()
	{
		return getGenericClass();
	}
	
	/**
	 * 
	 * @return Name of the endpoint provided by this client.
	 */
	protected String getEndpointName()
	{
		return "data/" + getGenericClass().getSimpleName(); 
	}

	/**
	 * this returns the end point without any query parameters
	 * 
	 * @return Full endpoint URL.
	 */
	public final String getRequestUrl()
	{
		return baseUrl + getEndpointName();
	}

	/**
	 * Created lazily and unsynchronized. It captures the request URL and schemaVersion at
	 * creation; afterwards the schema is read from and written to the raw client, not the field.
	 */
	protected RawDataServiceClient getRawClient()
	{
		if (rawClient == null)
		{
			rawClient = new RawDataServiceClient(getRequestUrl(), getGenericClass(), schemaVersion, authorization);
			rawClient.setErrorPayloadForm(payloadForm);
		}
		return rawClient;
	}
	
	/**
	 * This method is not type-safe; it divorces the Feed class lookup from the code.
	 * 
	 * @return Class of the list implementation that is to be returned.
	 */
	@SuppressWarnings("unchecked")
	protected Class<? extends Feed<T>> getGenericListClass()
	{
		return (Class<? extends Feed<T>>)new Feed<T>().getClass();
	}
	
	/**
	 * Creates an empty Feed without any casting involved.
	 * 
	 * @return An empty {@link Feed}.
	 */
	protected Feed<T> createFeed()
	{
		return new Feed<T>();
	}
	
	/**
	 * Checks to see if the relative URI maps to a collection.
	 * 
	 * @param relativeURI Resource relative URI.
	 * @return boolean
	 */
	protected boolean listResponseExpected(String relativeURI)
	{
		// A blank URI requests everything, a comma separates several IDs ("12,13"), and "owned"
		// requests the caller's objects. A single ID such as "12" expects one entry.
		return DataServiceURLUtil.isBlank(relativeURI) || relativeURI.contains(",") || relativeURI.equals("owned");
	}

	//*****************************************************************************//
	// Default client methods - etc.
	//*****************************************************************************//

	@Override
	public T create(T object)
	{
		// By default only the id field of each created object is returned.
		return create(object, new String[] { "id" });
	}

	@Override
	public T create(T object, String[] fields)
	{
		List<T> objects = new ArrayList<T>();
		objects.add(object);

		Feed<T> created = create(objects, fields);

		// Returns null when the service returns no created entries.
		return created.getEntries().size() > 0 ? created.getEntries().get(0) : null;
	}

	@Override
	public Feed<T> create(List<T> objects)
	{
		return create(objects, new String[] { "id" });
	}

	@Override
	public Feed<T> create(List<T> objects, String[] fields)
	{
		Feed<T> list = createFeed();
		list.setEntries(objects);
		return create(list, fields);
	}

	@Override
	public Feed<T> create(Feed<T> objects)
	{
		return create(objects, new String[] { "id" });
	}

	public Feed<T> create(Feed<T> objects, String[] fields)
	{
		Feed<T> feed = null;

		RawResponse response = getRawClient().create(true, fields, marshalRequestData(objects));

		feed = unmarshalListResponseData(response, getGenericListClass(), getGenericClass(), getSchema());

		// if the client is NOT in streamingResults mode, then do the old behavior and eager fetch the objects into memory.  If it is in streamingResults
		// mode, then do NOT fetch the entries in order to maintain the laziness of the feed.
		if (!streamingResults)
		{
			// TODO: this really needs to just gobble up the values of the list and close the connection, then return a Feed instance
			// TODO: that really isn't a "lazy" feed...
			feed.getEntries();
		}

		return feed;
	}

	@Override
	public void update(T object)
	{
		getRawClient().update(false, marshalRequestData(object));
		// Cache entries are dropped only after the request returns without throwing. Removal
		// converts item.getId() to the absolute URI that keys the cache.
		updateCacheAfterUpdate(Arrays.asList(object));
	}

	@Override
	public void update(List<T> objects)
	{
		Feed<T> feed = createFeed();
		feed.setEntries(objects);
		update(feed);
	}

	@Override
	public void update(Feed<T> objects)
	{
		getRawClient().update(true, marshalRequestData(objects));
		updateCacheAfterUpdate(objects.getEntries());
	}

	/**
	 * Totals the number of ids provided using provided query parameter map.
	 * 
	 * @param ids - Ids to count objects on.
	 * @param queries - Array of {@link Query} objects, one for each query parameter.
	 * 
	 * @return long
	 */
	@Override
	public long countIds(URI[] ids, Query[] queries)
	{
		return count(DataServiceURLUtil.commaDelimit(prepareIDsForURI(ids)), queries);
	}

	/**
	 * Counts all objects from the endpoint.
	 * 
	 * @param queries - Array of {@link Query} objects, one for each query parameter.
	 * 
	 * @return long
	 */
	@Override
	public long countAll(Query[] queries)
	{
		return count("", queries);
	}

	/**
	 * Counts all owned objects from the endpoint.
	 * 
	 * @return long
	 */
	@Override
	public long countOwned(Query[] queries)
	{
		return count("owned", queries);
	}

	/**
	 * Counts the relative URL using the provided query parameter map.
	 * 
	 * @param relativeUrl - Relative URL to count objects from.
	 * @param queries - Array of {@link Query} objects, one for each query parameter.
	 * 
	 * @return long
	 */
	protected long count(String relativeUrl, Query[] queries)
	{
		// entries=false asks the service for totals only, without the objects.
		Map<String, String> params = getRawClient().buildQueryParameterMap(null, queries, null, null, true);
		params.put("entries", String.valueOf(false));

		// listResponse is forced to true because countIds with a single ID would otherwise be
		// parsed as a single entry, which has no totals.
		Feed<T> result = getFeed(relativeUrl, params, true);

		return result.getTotalResults();
	}
	
	@Override
	public boolean existsById(URI id)
	{
		return getRawClient().exists(id);
	}

	@Override
	public T get(URI id, String[] fields)
	{
		T value;

		assertIdNotNull(id);

		// The cache is keyed by absolute URIs. Misses are loaded through ByIdCacheEntryFactory, so
		// this path also works with RSS.
		if (isCacheEnabled())
		{
			value = cache.getByID(convertRelativeToAbsolute(id), fields);
		}
		else
		{
			value = getEntry(prepareIDForURI(id), getRawClient().buildQueryParameterMap(fields, null));
		}

		return value;
	}

	@Override
	public Feed<T> get(URI[] ids, String[] fields)
	{
		Feed<T> list;

		if (isCacheEnabled())
		{
			List<T> retrievedValues = cache.getByIDs(convertRelativeToAbsolute(ids), fields);
			// A null count leaves entryCount, totalResults and startIndex unset on the feed built
			// from cached values.
			list = buildFeed(retrievedValues, null);
		}
		else
		{
			list = getFeed(DataServiceURLUtil.commaDelimit(prepareIDsForURI(ids)), getRawClient().buildQueryParameterMap(fields, null));
		}

		return list;
	}

	@Override
	public Feed<T> get(URI[] ids, String[] fields, Query[] queries, Range range)
	{
		// This overload always goes to the service, even when the cache is enabled.
		return getFeed(DataServiceURLUtil.commaDelimit(prepareIDsForURI(ids)), getRawClient().buildQueryParameterMap(fields, queries, null, range, null));
	}

	@Override
	public Feed<T> getAll(String[] fields, Query[] queries, Sort[] sort, Range range, Boolean count)
	{
		return getFeed("", getRawClient().buildQueryParameterMap(fields, queries, sort, range, count));
	}

	@Override
	public Feed<T> getOwned(String[] fields, Query[] queries, Sort[] sort, Range range, Boolean count)
	{
		return getFeed("owned", getRawClient().buildQueryParameterMap(fields, queries, sort, range, count));
	}

	protected T getEntry(String relativeUrl, Map<String, String> parameters)
	{
		T dataObject = null;

		RawResponse response = getRawClient().get(relativeUrl, parameters);

		List<T> entries = getDataObjectsFromResponse(false, response).getEntries();
		if (entries != null && !entries.isEmpty())
		{
			dataObject = entries.get(0);
		}

		return dataObject;
	}

	protected Feed<T> getFeed(String relativeUrl, Map<String, String> parameters)
	{
		return getFeed(relativeUrl, parameters, listResponseExpected(relativeUrl));
	}

	protected Feed<T> getFeed(String relativeUrl, Map<String, String> parameters, boolean listResponse)
	{
		Feed<T> feed = null;

		RawResponse response = getRawClient().get(relativeUrl, parameters);

		feed = getDataObjectsFromResponse(listResponse, response);

		// if the client is NOT in streamingResults mode, then do the old behavior and eager fetch the objects into memory.  If it is in streamingResults mode, then do NOT fetch the entries in order to maintain the laziness of the feed.
		if (!streamingResults)
		{
			// TODO: this really needs to just gobble up the values of the list and close the connection, then return a Feed instance
			// TODO: that really isn't a "lazy" feed...
			feed.getEntries();
		}

		return feed;
	}

	protected T getByID(URI id, String[] fields)
	{
		return getEntry(prepareIDForURI(id), getRawClient().buildQueryParameterMap(fields, null));
	}

	@Override
	public long delete(URI id)
	{
		return delete(new URI[] { id });
	}

	@Override
	public long delete(URI[] ids)
	{
		RawResponse response = getRawClient().delete(ids);

		Feed<T> deleted = getDataObjectsFromResponse(true, response);

		// Invalidation happens after the server delete and after its response is parsed, so a
		// failing request leaves the cache untouched.
		updateCacheAfterDelete(ids);

		Long totalResults = deleted.getTotalResults();
		// A response without totalResults counts as zero deletions.
		return totalResults != null ? totalResults : 0;
	}

	@Override
	public long delete(Query[] queries)
	{
		// Deleting by query does not touch the cache.
		RawResponse response = getRawClient().delete(queries);

		Feed<T> deleted = getDataObjectsFromResponse(true, response);

		Long totalResults = deleted.getTotalResults();
		return totalResults != null ? totalResults : 0;
	}

	@Override
	public String getBaseUrl()
	{
		return baseUrl;
	}

	@Override
	public void setBaseUrl(String baseURL)
	{
		// Unlike the constructor, no trailing slash is added here, so baseURL must already end
		// with "/" for getRequestUrl() to form a valid path.
		this.baseUrl = baseURL;
		getRawClient().setBaseURL(getRequestUrl());
	}

	@Override
	public String getSchema()
	{
		return getRawClient().getSchema();
	}

	@Override
	public void setSchema(String version)
	{
		getRawClient().setSchema(version);
	}

	// For now, we're simply clearing the cache completely.  At some point, we may want to do something
	// smarter (i.e., only clear cached entries that are associated to the prior security token).
	@Override
	public void identityChanged()
	{
		if (!isCacheEnabled())
		{
			return;
		}

		// Every cached entry is dropped on any identity change, not only entries tied to the
		// previous identity.
		cache.clear();
	}

	@Override
	public void addRequestListener(ClientRequestListener listener)
	{
		getRawClient().addRequestListener(listener);
	}

	@Override
	public void removeRequestListener(ClientRequestListener listener)
	{
		getRawClient().removeRequestListener(listener);
	}

	/**
	 * @return HTTP URI method factory.
	 */
	protected HttpMethodFactory getHttpMethodFactory()
	{
		return getRawClient().getHttpMethodFactory();
	}
	
	/**
	 * 
	 * @param httpMethodFactory {@link HttpMethodFactory}
	 */
	protected void setHttpMethodFactory(HttpMethodFactory httpMethodFactory)
	{
		getRawClient().setHttpMethodFactory(httpMethodFactory);
	}

	/**
	 * @return Query parameter builder.
	 */
	protected QueryParameterBuilder getQueryParameterBuilder()
	{
		return getRawClient().getQueryParameterBuilder();
	}
	
	/**
	 * @param queryParameterBuilder Query parameter builder to use when using specialized query parameters.
	 */
	protected void setQueryParameterBuilder(QueryParameterBuilder queryParameterBuilder)
	{
		getRawClient().setQueryParameterBuilder(queryParameterBuilder);
	}

	/**
	 * @return {@link RequestHeaderBuilder}
	 */
	protected RequestHeaderBuilder getRequestHeaderBuilder()
	{
		return getRawClient().getRequestHeaderBuilder();
	}

	/**
	 * @param requestHeaderBuilder {@link RequestHeaderBuilder}
	 */
	protected void setRequestHeaderBuilder(RequestHeaderBuilder requestHeaderBuilder)
	{
		getRawClient().setRequestHeaderBuilder(requestHeaderBuilder);
	}

	/**
	 * @return {@link HttpPayloadTranslatorFactory}
	 */
	protected HttpPayloadTranslatorFactory getHttpPayloadTranslatorFactory()
	{
		return httpPayloadTranslatorFactory;
	}
	
	/**
	 * @param httpPayloadTranslatorFactory {@link HttpPayloadTranslatorFactory}
	 */
	protected void setHttpPayloadTranslatorFactory(HttpPayloadTranslatorFactory httpPayloadTranslatorFactory)
	{
		this.httpPayloadTranslatorFactory = httpPayloadTranslatorFactory;
	}
	
	@Override
	public AuthorizationHeaderFactory getAuthorization()
	{
		return getRawClient().getAuthorization();
	}

	@Override
	public void setAuthorization(AuthorizationHeaderFactory authorization)
	{
		// As in the constructor, the client listens to the new factory for identity changes.
		this.authorization = authorization;
		this.authorization.addIdentityChangeListener(this);
		getRawClient().setAuthorization(authorization);
	}

	@Override
	public String getTrace()
	{
		return getRawClient().getTrace();
	}

	@Override
	public void setTrace(String trace)
	{
		getRawClient().setTrace(trace);
	}
	
	/**
	 * @return {@link HttpMethodExecutor}
	 */
	protected HttpMethodExecutor getHttpMethodExecutor()
	{
		return getRawClient().getHttpMethodExecutor();
	}
	
	/**
	 * @param httpMethodExecutor {@link HttpMethodExecutor}
	 */
	protected void setHttpMethodExecutor(HttpMethodExecutor httpMethodExecutor)
	{
		getRawClient().setHttpMethodExecutor(httpMethodExecutor);
	}

	protected String generateClientId()
	{
		String endpoint = getDataObjectClass().getSimpleName();
		String localAddress = null;
		try
		{
			localAddress = InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e)
		{
			// nothing, we continue with null
		}

		return String.format("DataServiceClient-%s-%s", endpoint, localAddress);
	}


	//*****************************************************************************//
	// Cache-Related methods
	//*****************************************************************************//

	protected final boolean isCacheEnabled()
	{
		return cache != null;
	}

	public void setCacheOptions(CacheOptions<T> cacheOptions)
	{
		this.cacheOptions = cacheOptions;
	}

	public void setCacheManager(CacheManager cacheManager)
	{
		this.cacheManager = cacheManager;
	}

	/**
	 * Initializes the cache and starts listening for change notifications.
	 * @throws UnknownHostException If we fail to resolve the host name of the local machine
	 */
	public synchronized void initCache() throws UnknownHostException
	{
		if (cache != null)
		{
			throw new IllegalStateException("Client cache is already initialized.");
		}

		CacheOptions<T> cacheOptions = this.cacheOptions;

		if (fieldEndpointEnabled)
		{
			// The options are copied so that the Field configuration is not added to the caller's
			// CacheOptions instance.
			cacheOptions = new CacheOptions<T>(this.cacheOptions);
			cacheOptions.getRelatedObjectConfigurations().add(createFieldRelatedObjectConfiguration());
		}

		cache = new DataObjectCache<T>(getDataObjectClass(), cacheOptions, cacheManager);
		cache.setByIdEntryFactory(new ByIdCacheEntryFactory());

		// The notification client is built from baseUrl, not from the endpoint URL.
		notificationClient = new NotificationClient(baseUrl, authorization, generateClientId());

		// add notification related to the object of the client
		notificationClient.addFilter(new NotificationFilter(getDataObjectClass().getSimpleName(), new ModificationMethod[]{ModificationMethod.put, ModificationMethod.delete}, null));

		for (RelatedObjectConfiguration<T> config : cacheOptions.getRelatedObjectConfigurations())
		{
			notificationClient.addFilter(config.getNotificationFilter());
		}

		notificationClient.addListener(cache);

		startCacheListener();
	}

	/**
	 * Destroys the cache.
	 */
	public synchronized void destroyCache()
	{
		if (cache != null)
		{
			// The listener is stopped before the cache is cleared. Setting cache to null turns
			// isCacheEnabled() off, and the same client may then call initCache() again.
			stopCacheListener();
			cache.clear();
			cacheManager.removeCache(cacheOptions.getCacheName());
			cache = null;
		}
	}

	public void startCacheListener() throws UnknownHostException
	{
		if (notificationClient != null)
		{
			notificationClient.start();
		}
	}

	public void stopCacheListener()
	{
		if (notificationClient != null)
		{
			notificationClient.stop();
		}
	}

	private RelatedObjectConfiguration<T> createFieldRelatedObjectConfiguration()
	{
		// Watches put and delete on "<Type>/Field", e.g. "Media/Field" for Media, passing these
		// four field names to the filter.
		NotificationFilter fieldFilter = new NotificationFilter(
				String.format("%s/Field", getDataObjectClass().getSimpleName()),
				new ModificationMethod[]{ModificationMethod.put, ModificationMethod.delete},
				new String[]{DataObjectField.ownerId.name(), FieldField.namespace.name(), FieldField.namespacePrefix.name(), FieldField.fieldName.name()}
		);

		return new RelatedObjectConfiguration<T>(fieldFilter, new FieldKeyFactory<T>());
	}

	private void assertIdNotNull(URI id)
	{
		if (id == null)
		{
			throw new ClientException("The ID may not be empty or null.");
		}
	}

	private void updateCacheAfterUpdate(List<T> items)
	{
		if (!isCacheEnabled())
		{
			return;
		}

		for (T item : items)
		{
			cache.removeCacheEntry(convertRelativeToAbsolute(item.getId()));
		}
	}

	private void updateCacheAfterDelete(URI[] ids)
	{
		if (!isCacheEnabled())
		{
			return;
		}

		for (URI id : ids)
		{
			id = convertRelativeToAbsolute(id);
			cache.removeCacheEntry(id);
		}
	}

	protected URI[] convertRelativeToAbsolute(URI[] relativeURIs)
	{
		URI[] absoluteURIs = new URI[relativeURIs.length];

		for (int i=0; i<relativeURIs.length; i++)
		{
			absoluteURIs[i] = convertRelativeToAbsolute(relativeURIs[i]);
		}

		return absoluteURIs;
	}

	protected URI convertRelativeToAbsolute(URI relativeUri)
	{
		// Absolute IDs are returned unchanged. Relative ones are combined with the request URL.
		if (relativeUri.isAbsolute())
		{
			return relativeUri;
		}

		String absoluteUri = DataServiceURLUtil.urlCombine(getRequestUrl(), relativeUri.toString());
		try
		{
			return new URI(absoluteUri);
		}
		catch(URISyntaxException e)
		{
			// because relativeUri was already a URI, and appending to another url will not make this an invalid URI.
			throw new ClientException("ID is not a valid URI: " + absoluteUri, e);
		}
	}

	protected String[] prepareIDsForURI(URI[] ids)
	{
		return getRawClient().prepareIDsForURI(ids);
	}
	
	protected String prepareIDForURI(URI id)
	{
		return prepareIDsForURI(new URI[] { id } )[0];
	}

	protected Feed<T> buildFeed(List<T> items, Boolean count)
	{
		Feed<T> list = createFeed();
		list.setEntries(items);

		// When count is true, totals reflect only the given list: 3 items give entryCount 3,
		// totalResults 3 and startIndex 1.
		if (count != null && count)
		{
			long itemCount = items.size();
			list.setEntryCount(itemCount);
			list.setTotalResults(itemCount);
			list.setStartIndex(1L);
		}

		return list;
	}

	protected void checkResponseForErrors()
	{
		//  NOTHING HERE FOR NOW: the marshaller will handle any response errors
	}

	protected Feed<T> getDataObjectsFromResponse(boolean isList, RawResponse response)
	{
		Feed<T> list;

		// With RSS, every response is unmarshalled as a list, even when one entry is requested.
		// Callers that want one object then take the first entry.
		if (isList || payloadForm == PayloadForm.RSS)
		{
			list = unmarshalListResponseData(response, getGenericListClass(), getGenericClass(), getSchema());
		}
		else
		{
			List<T> items = new ArrayList<T>(1);

			T item = unmarshalEntryResponseData(response, getGenericClass(), getSchema());
			items.add(item);

			list  = createFeed();
			list.setEntries(items);
		}

		return list;
	}

	//*****************************************************************************//
	// Data Marshalling Methods
	//*****************************************************************************//

	protected InputStream marshalRequestData(Object objectData)
	{
		try
		{
			return httpPayloadTranslatorFactory.translateObjectToRequest(objectData, getSchema());
		}
		catch (MarshallingException e)
		{
			throw new ClientException("Unable to marshal request data objects.", e);
		}
	}

	protected <L extends Feed<E>, E extends Entry> L unmarshalListResponseData(RawResponse response, Class<L> listClass, Class<E> entryClass, String version)
	{
		try
		{
			// On success, the translator takes ownership of this stream and the connection stays
			// open until it is closed. Constructing the wrapper can itself throw IOException,
			// which the first catch handles by closing the response.
			return httpPayloadTranslatorFactory.translateResponseToListObject(new ConnectionReleasingStream(response), listClass, entryClass, version);
		}
		catch (IOException e)
		{
			// if a problem occurs allocating a stream, we can't process the response, so must release the connection here
			// --> if successful, then when the above buffer is closed it will also close the response releasing the connection.
			response.close();

			// TODO: this seems pretty blunt...BUT, is there any other reason for it really besides programmer error (so die)?
			throw new ClientException("Error reading from response stream.", e);
		}
		catch (MarshallingException e)
		{
			// if we have an unmarshalling problem, we can't continue, so must release the connection here
			response.close();
			throw new ClientException("Unable to unmarshal response data.", e);
		}
		catch(Throwable t)
		{
			// if we have an unmarshalling problem, we can't continue, so must release the connection here
			response.close();
			throw new ClientException("Unable to unmarshal response data.", t);
		}
	}

	protected <E extends Entry> E unmarshalEntryResponseData(RawResponse response, Class<E> entryClass, String version)
	{
		try
		{
			// Single entries are read fully here, and the finally block always closes the
			// response, so nothing stays open after return. Throwables other than the two caught
			// types still pass through the finally block.
			return httpPayloadTranslatorFactory.translateResponseToEntryObject( response.getResponseAsStream(), entryClass, version);
		}
		catch (IOException e)
		{
			// TODO: this seems pretty blunt...BUT, is there any other reason for it really besides programmer error (so die)?
			throw new ClientException("Error reading from response stream.", e);
		}
		catch (MarshallingException e)
		{
			throw new ClientException("Unable to unmarshal response data.", e);
		}
		finally
		{
			response.close();
		}
	}
	
	
	// PROPERTY METHODS
	
	public boolean isAcceptCompression()
	{
		return getRawClient().isAcceptCompression();
	}

	public void setAcceptCompression(boolean acceptCompression)
	{
		getRawClient().setAcceptCompression(acceptCompression);
	}

	public boolean isUseMethodOverrideOnPost()
	{
		return getRawClient().isUseMethodOverrideOnPost();
	}

	public void setUseMethodOverrideOnPost(boolean useMethodOverrideOnPost)
	{
		getRawClient().setUseMethodOverrideOnPost(useMethodOverrideOnPost);
	}

	protected String getListURL()
	{
		return DataServiceURLUtil.urlCombine(getRequestUrl(), "list");
	}

	public HttpClient getHttpClient()
	{
		return getRawClient().getHttpClient();
	}

	public void setHttpClient(HttpClient httpClient)
	{
		getRawClient().setHttpClient(httpClient);
	}

	public String getProxyHost()
	{
		return getRawClient().getProxyHost();
	}

	public void setProxyHost(String host)
	{
		getRawClient().setProxyHost(host);
	}

	public int getProxyPort()
	{
		return getRawClient().getProxyPort();
	}

	public void setProxyPort(int port)
	{
		getRawClient().setProxyPort(port);
	}

	public void setPayloadForm(PayloadForm payloadForm)
	{
		// calling set payload form with the current value is a no-op, so get out fast
		if(payloadForm == this.payloadForm)
		{
			return;
		}

		// If the rawClient is already created, then update the PayloadForm it uses for errors
		if (rawClient != null)
		{
			// Errors must be parsed in the same form as data, so the raw client follows any
			// change. A raw client created later picks the value up in getRawClient().
			getRawClient().setErrorPayloadForm(payloadForm);
		}

		// create a new translator (which needs the new PayloadForm) so that the client will
		// send and receive data in the requested PayloadForm format
		setHttpPayloadTranslatorFactory(new HttpPayloadTranslatorFactoryImpl(new DefaultMarshallerFactory(), payloadForm));

		// store the current PayloadForm
		this.payloadForm = payloadForm;
	}

	public PayloadForm getPayloadForm()
	{
		return payloadForm;
	}

	public boolean isStreamingResults()
	{
		return streamingResults;
	}

	public void setStreamingResults(boolean streamingResults)
	{
		this.streamingResults = streamingResults;
	}

	public boolean isFieldEndpointEnabled()
	{
		return fieldEndpointEnabled;
	}

	public void setFieldEndpointEnabled(boolean fieldEndpointEnabled)
	{
		this.fieldEndpointEnabled = fieldEndpointEnabled;
	}

	public void setTimeout(Boolean timeout)
	{
		getRawClient().setTimeout(timeout);
	}
	
	/**
	 * Wraps the response body so that closing the stream releases the HTTP connection through the
	 * response. A lazily read feed keeps reading from this stream, so the connection stays held
	 * until the feed's consumer closes it.
	 */
	private static class ConnectionReleasingStream extends InputStream
	{
		private InputStream wrappedStream;
		private RawResponse response;

		private boolean connectionClosed = false;

		private ConnectionReleasingStream(RawResponse response) throws IOException
		{
			this.response = response;
			this.wrappedStream = response.getResponseAsStream();
		}

		@Override
		public int read() throws IOException
		{
			return wrappedStream.read();
		}

		@Override
		public int read(byte[] b) throws IOException
		{
			return wrappedStream.read(b);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			return wrappedStream.read(b, off, len);
		}

		@Override
		public long skip(long n) throws IOException
		{
			return wrappedStream.skip(n);
		}

		@Override
		public int available() throws IOException
		{
			return wrappedStream.available();
		}

		@Override
		public void close() throws IOException
		{
			// The flag makes close idempotent, so a close from the consumer followed by one from
			// finalize releases the response only once.
			if(!connectionClosed)
			{
				response.close();
				connectionClosed = true;
			}
		}

		@Override
		public void mark(int readlimit)
		{
			wrappedStream.mark(readlimit);
		}

		@Override
		public void reset() throws IOException
		{
			wrappedStream.reset();
		}

		@Override
		public boolean markSupported()
		{
			return wrappedStream.markSupported();
		}

		@Override
		protected void finalize() throws Throwable
		{
			// If a streaming feed is dropped without being closed, this releases the connection
			// when the stream is collected.
			super.finalize();
			close();
		}
	}

	// class exists to provide a cache entry factory for getting a single entry by id, so that
	// we can get a single Entry, even when RSS is the PayloadForm
	private class ByIdCacheEntryFactory implements CacheEntryFactory<T>
	{

		@Override
		public T createEntry(Object id, String[] fields)
		{
			// The ID always arrives as a URI, because the cache is queried with converted URIs.
			return getEntry(prepareIDForURI((URI)id),getRawClient().buildQueryParameterMap(fields, null));
		}
	}
}
