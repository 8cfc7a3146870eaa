/*
 * Collects the namespaces of a feed's own custom fields, taken from the keys of its custom values
 * map.
 */
package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.NamespacePrefixGenerator;
import com.calbeto.data.api.objects.Feed;
import com.calbeto.data.api.objects.FieldInfo;

import java.util.Collection;
import java.util.Collections;

public class FeedFieldNamespaceAggregator implements NamespaceAggregator {

	private Feed feed;
	private NamespacePrefixGenerator prefixGenerator;

	public FeedFieldNamespaceAggregator(Feed feed, NamespacePrefixGenerator prefixGenerator) {
		this.feed = feed;
		this.prefixGenerator = prefixGenerator;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<Namespace> getNamespaces(Collection<Namespace> existingNamespaces)	throws MarshallingException {
		// A null feed or one without custom values contributes nothing; otherwise the field keys,
		// the namespaces gathered so far and the prefix generator go to
		// MarshallingUtils.getFieldNamespaces.
		if(feed != null && feed.getCustomValues() != null) {
			Collection<FieldInfo> allFields = feed.getCustomValues().keySet();
			return MarshallingUtils.getFieldNamespaces(allFields, existingNamespaces, prefixGenerator);
		}
		return Collections.emptyList();
	}
}
