package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.objects.Feed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Aggregates the namespaces that will be needed due to counts and paging information that is filled from feed metadata.
 */
public class XmlFeedCountNamespaceAggregator implements NamespaceAggregator {
    private Feed feed;

    /**
     * Constructor.
     */
    public XmlFeedCountNamespaceAggregator(Feed feed) {
        this.feed = feed;
    }

    /* (non-Javadoc)
     * @see com.calbeto.data.api.marshalling.namespace.NamespaceAggregator#
     * getNamespaces(java.util.Collection)
     */
    @Override
    public Collection<Namespace> getNamespaces(Collection<Namespace> existingNamespaces) throws MarshallingException {
        Set<Namespace> namespaces = new HashSet<Namespace>();
        namespaces.addAll(getCountNamespaces(feed));
        return namespaces;
    }

    /**
     * Add the counting results namespaces if necessary.
     *
     * @param feed The feed being generated.
     */
    private List<Namespace> getCountNamespaces(Feed feed) {

        List<Namespace> countNamespaces = new ArrayList<Namespace>();
        // Any one of the three paging values is enough to need OpenSearch. For example, only the
        // page size set to 50 still adds it. All three null adds nothing.
        if (feed.getTotalResults() != null ||
             feed.getStartIndex() != null ||
             feed.getPageSize() != null) {
            countNamespaces.add(NamespaceConstants.OPENSEARCH_NS);
        }
        // Checked independently of the paging values, so a feed can need either namespace, both,
        // or neither.
        if (feed.getEntryCount() != null) {
            countNamespaces.add(NamespaceConstants.PL_LIST_NS);
        }
        return countNamespaces;
    }
}
