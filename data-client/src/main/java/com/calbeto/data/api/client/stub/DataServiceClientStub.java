/*
 * Keeps DataService objects in an in-memory TreeMap and answers create, read, update, delete,
 * count and query calls from it without sending any request. Objects are copied by Java
 * serialization on the way in and on the way out, so callers receive copies rather than the stored
 * instances. Reads pass ids to getPopulatedFeed, which sorts them, slices them by range and trims
 * each copy to the requested fields. applyQueries filters only by OrQuery values. Ids come from a
 * counter resolved against the base URL, so setBaseUrl must be called before anything is created.
 */
package com.calbeto.data.api.client.stub;

import com.calbeto.authentication.token.api.AuthorizationHeaderFactory;
import com.calbeto.authentication.token.api.exception.AuthenticationException;
import com.calbeto.data.api.Range;
import com.calbeto.data.api.Sort;
import com.calbeto.data.api.client.DataService;
import com.calbeto.data.api.client.exception.ClientException;
import com.calbeto.data.api.client.listener.ClientRequestListener;
import com.calbeto.data.api.client.query.OrQuery;
import com.calbeto.data.api.client.query.Query;
import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;
import com.calbeto.data.api.client.query.marshalling.ParameterMarshallerImpl;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Feed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class DataServiceClientStub<T extends DataObject> implements DataService<T> {

    /**
     * Only getOwned reads this, to find the current owner account; it must be set before getOwned
     * or countOwned is called.
     */
    private AuthorizationHeaderFactory authorization;
    /**
     * Static, so one counter is shared by every stub instance and subclass in the JVM, and ids
     * keep rising across them.
     */
    private static long nextId = 0;
    /**
     * Because this is a TreeMap, every StubKey must be comparable with every other key, and
     * values() comes back in key order.
     */
    protected Map<StubKey, T> objectMap = new TreeMap<StubKey, T>();
    private String schema = "1.0";
    private String baseUrl;
    private final ParameterMarshaller parameterMarshaller;
    /**
     * Classes whose getter values updateSparseFields merges field by field instead of replacing
     * them outright.
     */
    private List<Class> subObjectClassList= new ArrayList<Class>();
    private String trace;

    protected abstract Class<T> getGenericClass();

    protected abstract Class<? extends Feed<T>> getGenericListClass();

    protected abstract Feed<T> createFeed();

    public DataServiceClientStub() {
        parameterMarshaller = new ParameterMarshallerImpl();
    }

    public boolean existsById(final URI id) {
        return get(id, null) != null;
    }

    /**
     * The count flag makes totalResults hold the number of owned, matching objects. The entries
     * are cleared because only the number is returned.
     */
    public long countOwned(final Query[] queries) {
        Feed<T> list = getOwned(null, queries, null, null, true);
        list.setEntries(null);
        return list.getTotalResults();
    }

    /**
     * An object is owned when its getOwnerId().toString() equals the first account id. With no
     * account ids, foundItems stays null, and applyQueries turns that into an empty result.
     */
    public Feed<T> getOwned(final String[] fields, final Query[] queries, final Sort[] sort, final Range range,
        final Boolean count) {
        List<T> foundItems = null;
        try {
            String[] accountIds = authorization.getAccountIds();
            if (accountIds != null && accountIds.length > 0) {
                String owner = accountIds[0];
                foundItems = new ArrayList<T>();
                for (T item : getObjectMap().values()) {
                    if (item.getOwnerId().toString().equals(owner)) {
                        foundItems.add(item);
                    }
                }
            }
        } catch (AuthenticationException e) {
            throw new ClientException("Authentication failed.");
        }

        URI[] foundIds = applyQueries(foundItems, queries);
        return getPopulatedFeed(foundIds, fields, sort, range, count);
    }

    /**
     * An unknown id gives a null object, which copy passes through as null.
     */
    public T get(final URI id, final String[] fields) {
        StubKey key = createKey(id);
        T object = objectMap.get(key);
        return copy(object, fields);
    }

    /**
     * The default field list {"id"} makes applyTemplate null every other settable field, so the
     * returned object carries only its new id.
     */
    public T create(T object) {
        return create(object, new String[] {"id"});
    }

    public T create(T object, String[] fields) {
        List<T> entries = new ArrayList<T>();
        entries.add(object);
        Feed<T> created = create(entries, fields);

        // Returns null only when the feed comes back empty.
        return created.getEntries().size() > 0 ? created.getEntries().get(0) : null;
    }

    public Feed<T> create(List<T> objects) {
        return create(objects, new String[] {"id"});
    }

    public Feed<T> create(List<T> objects, String[] fields) {
        Feed<T> list = createFeed();
        list.setEntries(objects);
        return create(list, fields);
    }

    public Feed<T> create(Feed<T> objects) {
        return create(objects, new String[] {"id"});
    }

    public Feed<T> create(Feed<T> objects, String[] fields) {
        // Every entry is validated before any is stored, so a single entry that already has an id
        // makes the whole batch fail with nothing inserted.
        validateIdsForCreate(objects.getEntries());

        List<T> entries = new ArrayList<T>(objects.getEntries().size());

        for (T object : objects.getEntries()) {
            // The caller's object is copied and the copy gets the id, so the passed-in object
            // itself never receives one.
            T newObject = createNewInstance(object);
            StubKey key = createKey(newObject);
            objectMap.put(key, newObject);
            // The stored object and the returned copy are separate instances, and only the
            // returned copy is trimmed to fields.
            entries.add(copy(newObject, fields));
        }

        Feed<T> returnList = createFeed();
        returnList.setEntries(entries);

        return returnList;
    }

    public void update(T object) {
        List<T> entries = new ArrayList<T>();
        entries.add(object);

        update(entries);
    }

    public void update(List<T> objects) {
        Feed<T> list = createFeed();
        list.setEntries(objects);

        update(list);
    }

    public void update(Feed<T> feed) {
        // Every entry must have an id that is already stored, and this is checked before any entry
        // is applied.
        validateIdsForUpdate(feed.getEntries());

        for (T object : feed.getEntries()) {
            T copy = copy(object, null);
            StubKey key = createKey(object);
            T original = objectMap.get(key);
            // Only non-null values from the update are written onto the stored object in place, so
            // a null field in the update leaves the stored value unchanged.
            updateSparseFields(original, copy);
        }
    }

    public long countIds(final URI[] ids, final Query[] queries) {
        Feed<T> list = get(ids, null, queries, null);
        // The four-argument get passes no count flag, so totalResults is not set; the entries,
        // which hold only the requested ids that exist and match, are counted instead.
        return list.getEntries().size();
    }

    public long countAll(final Query[] queries) {
        Feed<T> list = getAll(null, queries, null, null, true);
        list.setEntries(null);
        Long totalResults = list.getTotalResults();
        // Guards against an unset totalResults, which unboxing would otherwise turn into a
        // NullPointerException.
        return totalResults != null ? totalResults : 0;
    }

    public Feed<T> get(final URI[] ids, final String[] fields) {
        return getPopulatedFeed(ids, fields, null, null, null);
    }

    public Feed<T> get(final URI[] ids, final String[] fields, final Query[] queries, final Range range) {
        // Ids of every stored object that passes the queries; only these can survive the
        // intersection below.
        Collection<URI> queriedIds = Arrays.asList(applyQueries(new ArrayList<T>(objectMap.values()), queries));
        getPopulatedFeed(ids, null, null, null, null);
        List<URI> requestedIds = new ArrayList<URI>(Arrays.asList(ids));
        // retainAll keeps the caller's order and drops requested ids that are unknown or filtered
        // out; for example, requested [3, 1, 9] against queried [1, 2, 3] leaves [3, 1].
        requestedIds.retainAll(queriedIds);
        return getPopulatedFeed(requestedIds.toArray(new URI[requestedIds.size()]), fields, null, range, null);
    }

    public Feed<T> getAll(final String[] fields, final Query[] queries, final Sort[] sort, final Range range,
        final Boolean count) {
        URI[] ids = applyQueries(new ArrayList<T>(objectMap.values()), queries);
        return getPopulatedFeed(ids, fields, sort, range, count);
    }

    /**
     * Returns 1 when an object was removed and 0 when the id was unknown, so the array form sums
     * to the number actually deleted.
     */
    public long delete(URI id) {
        StubKey key = createKey(id);
        T removed = objectMap.remove(key);
        return removed != null ? 1 : 0;
    }

    public long delete(URI[] ids) {
        long deleted = 0;
        for (URI id : ids) {
            deleted += delete(id);
        }
        return deleted;
    }

    public long delete(final Query[] queries) {
        // With null queries applyQueries keeps every object, so this deletes everything in the
        // map.
        return delete(applyQueries(new ArrayList<T>(objectMap.values()), queries));
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * generateId resolves new ids against this value, which is the base URL.
     */
    public String getRequestUrl() {
        return getBaseUrl();
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setAuthorization(AuthorizationHeaderFactory authorizationHeaderFactory) {
        this.authorization = authorizationHeaderFactory;
    }

    public AuthorizationHeaderFactory getAuthorization() {
        return authorization;
    }

    public Class<T> getDataObjectClass() {
        return getGenericClass();
    }

    /**
     * The stub sends no requests, so there is nothing for a request listener to hear.
     */
    public void addRequestListener(ClientRequestListener listener) {
    }

    public void removeRequestListener(ClientRequestListener listener) {
    }

    public String getTrace() {
        return trace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    /**
     * Only OrQuery entries filter; any other query type is skipped. Each OrQuery keeps an object
     * only when its getter value, marshalled, equals one of the "|"-separated parts of the query's
     * marshalled parameters. Successive OrQueries narrow the list further, so together they act as
     * an AND. For example, a query named "status" whose parameters marshal to "a|b" keeps objects
     * whose getStatus marshals to "a" or "b".
     */
    protected URI[] applyQueries(final List<T> objects, final Query[] queries) {
        if (objects == null) {
            return new URI[0];
        }
        List<T> matchingObjects = new ArrayList<T>(objects);
        if (queries != null) {
            for (Query query : queries) {
                if (query instanceof OrQuery) {
                    String queryName = query.getName();
                    List<String> queryParameters = Arrays.asList(
                            query.marshalParameters(parameterMarshaller).split("\\|"));
                    List<T> objectsToRemove = new ArrayList<T>();
                    for (T object : matchingObjects) {
                        try {
                            // The getter is found by a case-insensitive match on "get" plus the
                            // query name; a query with no such method throws ClientException.
                            Method getterMethod = findMethod(object, "get" + queryName);
                            if (getterMethod == null) {
                                throw new ClientException(String.format("Invalid query %s.", queryName));
                            }
                            Object value = getterMethod.invoke(object);
                            String marshalledValue = parameterMarshaller.marshal(value);
                            if (!queryParameters.contains(marshalledValue)) {
                                objectsToRemove.add(object);
                            }
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        } catch (InvocationTargetException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // Removing only after the loop avoids changing matchingObjects while it is
                    // being iterated.
                    matchingObjects.removeAll(objectsToRemove);
                }
            }
        }
        URI[] matchingIds = new URI[matchingObjects.size()];
        for (int i = 0; i < matchingObjects.size(); i++) {
            matchingIds[i] = matchingObjects.get(i).getId();
        }
        return matchingIds;
    }

    /**
     * Recursively update all fields using setters on original with the non-null metadata field values 
     * from update using getters.  Skips getClass().
     * 
     * @param original
     * @param update
     */
    protected void updateSparseFields(Object original, Object update) {
        // getMethods includes inherited public getters. Any reflection failure is printed, and the
        // loop moves on to the next getter.
        Method[] methods = update.getClass().getMethods();
        for (Method method : methods) {
            String getMethodName = method.getName();
            if (getMethodName.substring(0, 3).equals("get") && !getMethodName.equals("getClass") && 
                    method.getParameterTypes().length == 0) {
                try {
                    Object value = method.invoke(update);
                    if (value != null) {
                        
                        // A value of a registered class is matched on its exact class, so
                        // subclasses do not count. It is merged into the original's current value,
                        // so that value's own null fields keep what is stored.
                        if (isSubObjectClass(value)) {
                            Object originalValue = method.invoke(original);
                            updateSparseFields(originalValue, value);
                        }
                        else {
                            String setMethodName = "set" + getMethodName.substring(3, getMethodName.length());
                            // The setter is looked up by the getter's declared type, so a value
                            // held in a TreeMap or an ArrayList still finds its Map or List
                            // setter; a getter with no such setter is skipped with a printed
                            // stack trace.
                            Method setMethod = original.getClass().getMethod(setMethodName, method.getReturnType());
                            setMethod.invoke(original, value);
                        }                         
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Returns the first public method whose name matches regardless of case, so "getownerid" finds
     * getOwnerId; when names collide, the pick depends on the unspecified order of getMethods.
     */
    private Method findMethod(final T object, final String methodName) {
        Method[] methods = object.getClass().getMethods();
        for (Method method : methods) {
            if (method.getName().equalsIgnoreCase(methodName)) {
                return method;
            }
        }
        return null;
    }
    
    private boolean isSubObjectClass(Object obj) {
        return subObjectClassList.contains(obj.getClass());
    }

    protected void validateIdsForCreate(List<T> items) {
        for (T item : items) {
            verifyIdNotExists(item);
        }
    }

    /**
     * Requires both an id on the item and a stored object under that id; otherwise it throws
     * ClientException.
     */
    protected void validateIdsForUpdate(List<T> items) {
        for (T item : items) {
            verifyIdExists(item);
            StubKey key = createKey(item);
            if (!itemExists(key)) {
                throw new ClientException("Cannot update.  Item does not exist: " + item);
            }
        }
    }

    /**
     * Null ids select every stored object in key order. Otherwise ids are looked up in the given
     * order, and an id with no stored object adds a null entry. When count is true, entryCount is
     * the size after the range and totalResults the size before it. For example, 10 matches with
     * range 3..5 give entryCount 3, totalResults 10 and startIndex 3.
     */
    protected Feed<T> getPopulatedFeed(final URI[] ids, final String[] fields, final Sort[] sort, final Range range,
        final Boolean count) {
        Feed<T> returnList = createFeed();
        List<T> returnItemList = new ArrayList<T>();

        List<T> matchingObjectsFromMap = new ArrayList<T>();

        if (ids != null) {
            for (URI id : ids) {
                StubKey key = createKey(id);
                matchingObjectsFromMap.add(objectMap.get(key));
            }
        }
        else {
            matchingObjectsFromMap.addAll(objectMap.values());
        }
        // Sorting happens before the range is applied, so a page is cut from the sorted order.
        applySort(matchingObjectsFromMap, sort);

        List<T> rangedObjectsFromMap = applyRange(matchingObjectsFromMap, range);

        for (T value : rangedObjectsFromMap) {
            returnItemList.add(copy(value, fields));
        }

        returnList.setEntries(returnItemList);
        if (count != null && count) {
            returnList.setEntryCount((long) returnItemList.size());
            returnList.setTotalResults((long) matchingObjectsFromMap.size());
            // A missing range reports a start index of 1, which matches applyRange's 1-based
            // counting.
            returnList
                .setStartIndex(range != null ? (long) range.getStartIndex().intValue() : 1);
        }
        return returnList;
    }

    protected void applySort(final List<T> objects, final Sort[] sort) {
        if (sort != null && sort.length > 0) {
            Collections.sort(objects, new DataObjectSorter(sort));
        }
    }

    /**
     * The start is 1-based and the end is inclusive. The start is clamped into 1..size, and the
     * end is clamped to size but never below the start; an end of 0 or less means "to the last
     * item". For example, with 10 items, range 3..5 gives subList(2, 5), which holds items 3 to 5,
     * and range 8..0 gives subList(7, 10). The list returned is a subList view of objects.
     */
    protected List<T> applyRange(List<T> objects, final Range range) {
        if (range == null) {
            return objects;
        }

        int startIndex =
            Math.max(1, Math.min(objects.size(), range.getStartIndex().intValue())) - 1;
        int endIndex = Math.max(startIndex, Math.min(objects.size(), range.getEndIndex().intValue()));
        if (range.getEndIndex().intValue() <= 0) {
            endIndex = objects.size();
        }
        return objects.subList(startIndex, endIndex);
    }

    protected T createNewInstance(T orig) {
        T copy = copy(orig, null);
        // Any id already on the object is replaced by a freshly generated one.
        copy.setId(generateId());
        return copy;
    }

    public boolean itemExists(StubKey idKey) {
        return objectMap.get(idKey) != null;
    }

    protected void verifyIdExists(T item) {
        if (item.getId() == null) {
            throw new ClientException("Unable to find ID on item: " + item);
        }
    }

    protected void verifyIdNotExists(T item) {
        if (item.getId() != null) {
            throw new ClientException("Unexpected ID found on item: " + item);
        }
    }

    protected StubKey createKey(T item) {
        return new DataStubKey(item.getId());
    }

    protected StubKey createKey(URI id) {
        return new DataStubKey(id);
    }

    /**
     * Pre-increment makes the first id "1". It is resolved against the normalized base URL, so
     * base "/items/" gives "/items/1", while "/items" gives "/1" because resolve replaces the last
     * path segment. A base URL that is not a valid URI throws ClientException, but the counter has
     * already advanced.
     */
    protected URI generateId() {
        String id = String.valueOf(++nextId);
        try {
            URI baseUri = new URI(getRequestUrl()).normalize();
            return baseUri.resolve(id);
        } catch (URISyntaxException e) {
            throw new ClientException("Request URL is not a valid URI: " + getRequestUrl(), e);
        }
    }

    /**
     * Serialization makes a deep copy, so T and everything it references must be Serializable. Any
     * failure is wrapped in a RuntimeException. A null source gives null.
     */
    protected T copy(final T source, final String[] fields) {

        if (source == null) {
            return null;
        }

        T copy = null;
        try {
            // Write the object out to a byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(source);
            out.flush();
            out.close();

            // Make an input stream from the byte array and read
            // a copy of the object back in.
            ObjectInputStream in =
                new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            copy = (T) in.readObject();
            applyTemplate(copy, fields);
        } catch (Exception e) {
            throw new RuntimeException("Unable to copy object.", e);
        }
        return copy;
    }

    /**
     * With null fields, every value is kept. Otherwise every public one-argument setter whose
     * name, without "set" and compared case-insensitively, is not in fields is called with null,
     * so an empty array clears all of them. For example, fields {"id"} keeps setId and nulls
     * setName. Access and invocation failures from those calls are ignored.
     */
    protected void applyTemplate(final Object obj, final String[] fields) {
        if (fields == null) {
            return;
        }
        Method[] methods = obj.getClass().getMethods();
        for (Method method : methods) {
            String methodName = method.getName();
            if (methodName.substring(0, 3).equals("set") && method.getParameterTypes().length == 1) {
                String fieldName = methodName.substring(3, methodName.length()).toLowerCase();
                boolean fieldWanted = false;
                for (String field : fields) {
                    if (field.toLowerCase().equals(fieldName)) {
                        fieldWanted = true;
                        break;
                    }
                }
                if (!fieldWanted) {
                    try {
                        method.invoke(obj, new Object[] {null});
                    } catch (IllegalAccessException e) {
                    } catch (InvocationTargetException e) {
                    }

                }
            }
        }
    }

    protected Map<StubKey, T> getObjectMap() {
        return objectMap;
    }
    
    public void addSubObjectClass(Class clazz) {
        this.subObjectClassList.add(clazz);
    }

    /**
     * Applies the sorts in order, and the first one that gives a non-zero result decides. Values
     * that are null or not Comparable compare as equal, and because Collections.sort is stable,
     * such objects keep their earlier order.
     */
    private class DataObjectSorter implements Comparator<T> {

        private Sort[] sorts;

        public DataObjectSorter(Sort[] sorts) {
            this.sorts = sorts;
        }

        public int compare(T o1, T o2) {
            for (Sort sort : sorts) {
                int compareValue = compare(o1, o2, sort);
                if (compareValue != 0) {
                    return compareValue;
                }
            }
            return 0;
        }

        private int compare(T o1, T o2, Sort sort) {
            String sortField = sort.getSortField();
            boolean isDescending = sort.isSortDescending();
            Object o1Value = getSortFieldValue(o1, sortField);
            Object o2Value = getSortFieldValue(o2, sortField);
            if (o1Value != null && o2Value != null) {
                if (o1Value instanceof Comparable && o2Value instanceof Comparable) {
                    int compareValue = ((Comparable) o1Value).compareTo(o2Value);
                    // A descending sort negates the natural ordering of the values.
                    return isDescending ? -1 * compareValue : compareValue;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

        private Object getSortFieldValue(final T object, final String sortField) {
            // The getter is found case-insensitively by findMethod; a missing getter or a failed
            // call yields null, which compares as equal.
            Method method = findMethod(object, "get" + sortField);
            if (method != null) {
                try {
                    return method.invoke(object);
                } catch (IllegalAccessException e) {
                    return null;
                } catch (InvocationTargetException e) {
                    return null;
                }
            }
            return null;
        }
    }
}
