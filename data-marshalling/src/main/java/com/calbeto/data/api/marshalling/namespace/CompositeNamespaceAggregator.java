/*
 * Merges the namespaces from a list of aggregators into one ordered collection.
 */
package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.MarshallingException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CompositeNamespaceAggregator {

	private List<NamespaceAggregator> aggregators;

	public CompositeNamespaceAggregator(List<NamespaceAggregator> aggregators) {
		this.aggregators = aggregators;
	}

	/**
	 * Runs aggregators in list order, handing each the live set built so far; the LinkedHashSet
	 * keeps first-seen order and drops namespaces that Namespace's equality treats as duplicates.
	 */
	public Collection<Namespace> getNamespaces() throws MarshallingException {
		Set<Namespace> allNamespaces = new LinkedHashSet<Namespace>();
		for(NamespaceAggregator aggregator : aggregators) {
			allNamespaces.addAll(aggregator.getNamespaces(allNamespaces));
		}
		return allNamespaces;
	}
}
