/*
 * Builds the namespace aggregators used when marshalling RSS payloads, with the payload form fixed
 * to RSS through the superclass constructor. The two protected list builders put RSS-specific
 * aggregators (xsi:type, the PL object namespace and, for feeds, count and paging namespaces)
 * ahead of the superclass's own aggregators. The public methods wrap such lists in a
 * CompositeNamespaceAggregator. For an entry inside a feed, only the entry's custom-field
 * aggregator is returned, and the extension profile and inFeed flag are not consulted.
 */
package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.CustomFieldContext;
import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.extension.ExtensionProfile;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RSSNamespaceAggregatorFactory extends NamespaceAggregatorFactory {

    public RSSNamespaceAggregatorFactory() {
        super(PayloadForm.RSS);
    }

    /**
     * Used when a single entry is marshalled without an enclosing feed; wraps the feedless list,
     * which holds the RSS additions followed by whatever the superclass contributes.
     */
    public CompositeNamespaceAggregator createEntryOnlyFeedNamespaceAggregator(ExtensionProfile extensionProfile,
            MarshallingContext marshalContext,
            Entry entry) {
        return new CompositeNamespaceAggregator(getFeedlessEntryNamespaceAggregators(extensionProfile, marshalContext, entry));
    }

    /* (non-Javadoc)
     * @see com.calbeto.data.api.marshalling.namespace.NamespaceAggregatorFactory#createEntryNamespaceAggregator(
     * com.calbeto.data.api.marshalling.extension.ExtensionProfile, com.calbeto.data.api.marshalling.MarshallingContext,
     * com.calbeto.data.api.objects.Entry, boolean)
     */
    @Override
    public CompositeNamespaceAggregator createEntryNamespaceAggregator(ExtensionProfile extensionProfile,
            MarshallingContext marshalContext,
            Entry entry,
            boolean inFeed) {
        CustomFieldContext fieldContext = marshalContext.getCustomFieldContext();
        // The result is a one-element composite covering only the custom-field namespaces of this
        // entry. Whether the field context takes part in marshalling is decided by
        // CustomFieldContext.useForMarshalling, not by the caller.
        return new CompositeNamespaceAggregator(Arrays.asList(new NamespaceAggregator[] {
                new DataObjectFieldNamespaceAggregator(entry, fieldContext, marshalContext.getPrefixGenerator(),
                        CustomFieldContext.useForMarshalling(fieldContext))
        }));
    }

    /* (non-Javadoc)
     * @see com.calbeto.data.api.marshalling.namespace.NamespaceAggregatorFactory#getFeedlessEntryNamespaceAggregators(
     * com.calbeto.data.api.marshalling.extension.ExtensionProfile, com.calbeto.data.api.marshalling.MarshallingContext,
     * com.calbeto.data.api.objects.Entry)
     */
    @Override
    protected List<NamespaceAggregator> getFeedlessEntryNamespaceAggregators(ExtensionProfile extensionProfile,
            MarshallingContext marshalContext,
            Entry entry) {
        List<NamespaceAggregator> aggregators = new ArrayList<NamespaceAggregator>();
        aggregators.add(new XmlTypesNamespaceAggregator(marshalContext));
        // Passing false for dataObjectOnly makes the PL object namespace unconditional, whatever
        // the entry's class.
        aggregators.add(new XmlPlBaseNamespaceAggregator(entry, false));
        // The superclass aggregators are appended after the RSS ones, so list order is RSS first,
        // then inherited.
        aggregators.addAll(super.getFeedlessEntryNamespaceAggregators(extensionProfile, marshalContext, entry));
        return aggregators;
    }

    /* (non-Javadoc)
     * @see com.calbeto.data.api.marshalling.namespace.NamespaceAggregatorFactory#getFeedNamespaceAggregators(
     * com.calbeto.data.api.marshalling.extension.ExtensionProfile, com.calbeto.data.api.marshalling.MarshallingContext,
     * com.calbeto.data.api.objects.Feed, com.calbeto.data.api.objects.Entry)
     */
    @Override
    protected List<NamespaceAggregator> getFeedNamespaceAggregators(ExtensionProfile extensionProfile,
            MarshallingContext marshalContext,
            Feed feed,
            Entry sampleEntry) {
        List<NamespaceAggregator> aggregators = new ArrayList<NamespaceAggregator>();
        aggregators.add(new XmlTypesNamespaceAggregator(marshalContext));
        // With dataObjectOnly false the sample entry is never inspected, so the PL object
        // namespace is declared even when sampleEntry is null.
        aggregators.add(new XmlPlBaseNamespaceAggregator(sampleEntry, false));
        // Only the feed list gets the count aggregator, because totals, start index, page size and
        // entry count are read from the Feed.
        aggregators.add(new XmlFeedCountNamespaceAggregator(feed));
        aggregators.addAll(super.getFeedNamespaceAggregators(extensionProfile, marshalContext, feed, sampleEntry));
        return aggregators;
    }
}
