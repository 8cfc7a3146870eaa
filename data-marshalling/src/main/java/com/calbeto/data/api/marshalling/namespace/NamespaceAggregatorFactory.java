package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.CustomFieldContext;
import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.extension.ExtensionProfile;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance per payload form; the form is passed to every extension aggregator it
 * creates.
 */
public abstract class NamespaceAggregatorFactory {

	private static final AtomNamespaceAggregatorFactory atomInstance = new AtomNamespaceAggregatorFactory();
	private static final RSSNamespaceAggregatorFactory rssInstance = new RSSNamespaceAggregatorFactory();
	private static final JsonNamespaceAggregatorFactory jsonInstance = new JsonNamespaceAggregatorFactory();

	private PayloadForm form;
	
	protected NamespaceAggregatorFactory(PayloadForm form) {
		this.form = form;
	}

	public static AtomNamespaceAggregatorFactory getAtomInstance() {
		return atomInstance;
	}
	
	public static RSSNamespaceAggregatorFactory getRSSInstance() {
		return rssInstance;
	}
	
	public static JsonNamespaceAggregatorFactory getJsonInstance() {
		return jsonInstance;
	}
	
	public CompositeNamespaceAggregator createFeedNamespaceAggregator(ExtensionProfile extensionProfile, MarshallingContext marshalContext, Feed feed) {
		// The first entry stands in for all entries when collecting entry-level namespaces for the
		// feed.
		return new CompositeNamespaceAggregator(getFeedNamespaceAggregators(extensionProfile, marshalContext, feed, getSampleEntry(feed)));
	}
	
	public CompositeNamespaceAggregator createEntryNamespaceAggregator(ExtensionProfile extensionProfile, MarshallingContext marshalContext, Entry entry, boolean inFeed) {
		return new CompositeNamespaceAggregator(getEntryNamespaceAggregators(extensionProfile, marshalContext, entry, inFeed));
	}

	/**
	 * Returns a list of namespace aggregators that should be used to generate the namespace prefixes for the given feed.
	 * By default, this will include an {@link ExtensionNamespaceAggregator} and a {@link FeedFieldNamespaceAggregator}.
	 * Subclasses may add additional aggregators by overriding this method.
	 */
	protected List<NamespaceAggregator> getFeedNamespaceAggregators(ExtensionProfile extensionProfile, MarshallingContext marshalContext, Feed feed, Entry sampleEntry) {
		List<NamespaceAggregator> namespaceAggregators = new ArrayList<NamespaceAggregator>();
		namespaceAggregators.add(new ExtensionNamespaceAggregator(feed, extensionProfile, form));
		namespaceAggregators.add(new FeedFieldNamespaceAggregator(feed, marshalContext.getPrefixGenerator()));
		// Entry extension and field context namespaces are collected only when the feed has at
		// least one entry.
		if(sampleEntry != null) {
			namespaceAggregators.add(new ExtensionNamespaceAggregator(sampleEntry, extensionProfile, form));
			namespaceAggregators.add(new FieldContextNamespaceAggregator(marshalContext));
		}
		return namespaceAggregators;
	}
	
	/**
	 * Returns a list of namespace aggregators that should be used to generate the namespace prefixes for the given entry.
	 * By default, this will include:
	 * <ul>
	 * <li>an {@link ExtensionNamespaceAggregator}</li>
	 * <li>a {@link FieldContextNamespaceAggregator}</li>
	 * <li>a {@link DataObjectFieldNamespaceAggregator}</li>
	 * </ul>
	 * Subclasses may add additional aggregators by overriding this method.
	 */
	protected List<NamespaceAggregator> getEntryNamespaceAggregators(ExtensionProfile extensionProfile, MarshallingContext marshalContext, Entry entry, boolean inFeed) {
		List<NamespaceAggregator> namespaceAggregators = new ArrayList<NamespaceAggregator>();
		
		// Feedless aggregators are added only for a standalone entry. Inside a feed, the
		// feed-level declarations already carry them.
		if(!inFeed) {
			namespaceAggregators.addAll(getFeedlessEntryNamespaceAggregators(extensionProfile, marshalContext, entry));
		}
		
		// at this point, the field context would be applied even in the collection use case, so any namespaces it 
		// declares should not be declared on individual entries
		CustomFieldContext fieldContext = marshalContext.getCustomFieldContext();
		// excludeContext is true when the context is used, so only fields whose namespaces the
		// context does not declare are added here.
		namespaceAggregators.add(new DataObjectFieldNamespaceAggregator(entry, fieldContext, marshalContext.getPrefixGenerator(), CustomFieldContext.useForMarshalling(fieldContext)));
		return namespaceAggregators;
	}
	
	protected List<NamespaceAggregator> getFeedlessEntryNamespaceAggregators(ExtensionProfile extensionProfile, MarshallingContext marshalContext, Entry entry) {
		List<NamespaceAggregator> namespaceAggregators = new ArrayList<NamespaceAggregator>();
		namespaceAggregators.add(new ExtensionNamespaceAggregator(entry, extensionProfile, form));
		namespaceAggregators.add(new FieldContextNamespaceAggregator(marshalContext));
		return namespaceAggregators;
	}
	
	/**
	 * Null or empty entries give null. The feed itself must not be null.
	 */
	private Entry getSampleEntry(Feed feed) {
		Entry sampleEntry = null;
		List<Entry> entries = feed.getEntries();
		if(entries != null && entries.size() > 0) {
			sampleEntry = entries.get(0);
		}
		return sampleEntry;
	}
}
