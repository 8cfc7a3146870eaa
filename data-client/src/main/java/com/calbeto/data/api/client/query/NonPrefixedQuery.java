package com.calbeto.data.api.client.query;

/**
 * Marker interface for queries that are not prefixed.
 */
public interface NonPrefixedQuery extends Query {}
