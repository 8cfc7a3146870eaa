/*
 * Builds the Atom-specific aggregator lists, placing the Atom namespace, the types aggregator and
 * the pl:base aggregator ahead of whatever the base factory adds. CompositeNamespaceAggregator
 * runs aggregators in list order and hands each the namespaces gathered so far, so these Atom ones
 * are collected first.
 */
package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.extension.ExtensionProfile;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;

import java.util.ArrayList;
import java.util.List;

public class AtomNamespaceAggregatorFactory extends NamespaceAggregatorFactory {

	public AtomNamespaceAggregatorFactory() {
		super(PayloadForm.ATOM);
	}

	@Override
	protected List<NamespaceAggregator> getFeedlessEntryNamespaceAggregators(ExtensionProfile extensionProfile, MarshallingContext marshalContext, Entry entry) {
		List<NamespaceAggregator> aggregators = new ArrayList<NamespaceAggregator>();
		aggregators.add(new AtomNamespaceAggregator());
		aggregators.add(new XmlTypesNamespaceAggregator(marshalContext));
		// The second argument is fixed at true here, whereas the feed case below ties it to the
		// feed having no custom values.
		aggregators.add(new XmlPlBaseNamespaceAggregator(entry, true));

		aggregators.addAll(super.getFeedlessEntryNamespaceAggregators(extensionProfile, marshalContext, entry));
		return aggregators;
	}

	@Override
	protected List<NamespaceAggregator> getFeedNamespaceAggregators(ExtensionProfile extensionProfile, MarshallingContext marshalContext, Feed feed, Entry sampleEntry) {
		List<NamespaceAggregator> aggregators = new ArrayList<NamespaceAggregator>();
		aggregators.add(new AtomNamespaceAggregator());
		aggregators.add(new XmlTypesNamespaceAggregator(marshalContext));
		// Skipped only when there is no sample entry and the feed has no custom values; with
		// custom values but no entries it runs with a null entry.
		if(sampleEntry != null || feed.getCustomValues() != null) {
			// look for pl:base from feed and to-be-marshalled entries
			aggregators.add(new XmlPlBaseNamespaceAggregator(sampleEntry, feed.getCustomValues() == null));
		}
		aggregators.add(new XmlFeedCountNamespaceAggregator(feed));

		// Base-class aggregators follow, adding the feed's extension and field namespaces and,
		// when a sample entry exists, the entry's.
		aggregators.addAll(super.getFeedNamespaceAggregators(extensionProfile, marshalContext, feed, sampleEntry));
		return aggregators;
	}
}
