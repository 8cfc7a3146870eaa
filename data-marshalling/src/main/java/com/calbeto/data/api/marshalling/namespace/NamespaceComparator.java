/*
 * Orders namespaces by prefix and then by URI, with null sorting before any string in each
 * property.
 */
package com.calbeto.data.api.marshalling.namespace;

import java.util.Comparator;

public class NamespaceComparator implements Comparator<Namespace> {

	@Override
	public int compare(Namespace namespace1, Namespace namespace2) {
		int comparison = compareProperty(namespace1.getPrefix(), namespace2.getPrefix());
		if(comparison != 0) {
			return comparison;
		}
		return compareProperty(namespace1.getUri(), namespace2.getUri());
	}
	
	private int compareProperty(String value1, String value2) {
		// Two nulls compare equal, so namespaces with null prefixes and URIs "a" and "b" fall
		// through to the URI comparison.
		if(value1 == null) {
			// put null first
			return value2 != null ? -1 : 0;
		} else if(value2 == null) {
			return 1;
		}
		return value1.compareTo(value2);
	}
}
