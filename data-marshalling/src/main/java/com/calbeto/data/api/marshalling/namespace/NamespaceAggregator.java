/*
 * Contract for one source of namespaces; existingNamespaces holds what earlier aggregators in a
 * composite have gathered.
 */
package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.MarshallingException;

import java.util.Collection;

public interface NamespaceAggregator {
	Collection<Namespace> getNamespaces(Collection<Namespace> existingNamespaces) throws MarshallingException;
}
