/*
 * Declares the client contract for one kind of data object T. It covers creating, updating,
 * counting, reading and deleting entries, addressed by URI ids or selected by queries. It also
 * holds per-service settings: base URL, schema, authorization, trace and request listeners.
 */
package com.calbeto.data.api.client;

import com.calbeto.authentication.token.api.AuthorizationHeaderFactory;
import com.calbeto.data.api.Range;
import com.calbeto.data.api.Sort;
import com.calbeto.data.api.client.listener.ClientRequestListener;
import com.calbeto.data.api.client.query.Query;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Feed;

import java.net.URI;
import java.util.List;

public interface DataService<T extends DataObject> {

	T create(T dataObject);

    T create(T dataObject, String[] fields);

	/**
	 * Batch creates take either a List or a Feed and always return a Feed.
	 */
	Feed<T> create(List<T> dataObjects);

	Feed<T> create(List<T> dataObjects, String[] fields);

	Feed<T> create(Feed<T> dataObjects);

	Feed<T> create(Feed<T> dataObjects, String[] fields);

	/**
	 * Unlike create, the update overloads return nothing.
	 */
	void update(T dataObject);

    void update(List<T> dataObjects);

	void update(Feed<T> dataObjects);

	/**
	 * Counting by ids also takes queries, so both can be given together.
	 */
	long countIds(URI[] entryIds, Query[] queries);

	long countAll(Query[] queries);

	long countOwned(Query[] queries);

	boolean existsById(URI entryId);

	T get(URI id, String[] fields);

	Feed<T> get(URI[] ids, String[] fields);

	Feed<T> get(URI[] ids, String[] fields, Query[] queries, Range range);

	/**
	 * Count is a boxed Boolean, so callers may pass null as well as true or false; getOwned
	 * takes the same parameters.
	 */
	Feed<T> getAll(String[] fields, Query[] queries, Sort[] sort, Range range, Boolean count);

	Feed<T> getOwned(String[] fields, Query[] queries, Sort[] sort, Range range, Boolean count);

	/**
	 * Each delete overload reports a long result.
	 */
	long delete(URI entryId);

	long delete(URI[] entryIds);

	long delete(Query[] queries);

	String getBaseUrl();

	void setBaseUrl(String baseUrl);

	String getSchema();

	void setSchema(String schema);

    String getRequestUrl();

	/**
	 * Java erases generics at runtime, so this getter lets callers recover T.
	 */
	Class<T> getDataObjectClass();

	void addRequestListener(ClientRequestListener listener);

	void removeRequestListener(ClientRequestListener listener);

	AuthorizationHeaderFactory getAuthorization();

	void setAuthorization(AuthorizationHeaderFactory authorization);

	String getTrace();

	void setTrace(String trace);

}
