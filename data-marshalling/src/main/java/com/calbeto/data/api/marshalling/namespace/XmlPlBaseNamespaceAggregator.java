/*
 * Declares the PL object namespace for an entry. With dataObjectOnly false it is always added;
 * with true it is added only when the entry is non-null and its runtime class is DataObject or a
 * subclass.
 */
package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Entry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class XmlPlBaseNamespaceAggregator implements NamespaceAggregator {
    private Entry entry;
    private boolean dataObjectOnly;

    public XmlPlBaseNamespaceAggregator(Entry entry, boolean dataObjectOnly) {
        this.dataObjectOnly = dataObjectOnly;
        this.entry = entry;
    }

    @Override
    public Collection<Namespace> getNamespaces(Collection<Namespace> existingNamespaces) throws MarshallingException {
        Set<Namespace> namespaces = new HashSet<>();
        // Example: dataObjectOnly true with a null entry returns an empty set. The
        // existingNamespaces argument is ignored.
        if (dataObjectOnly == false || (entry!= null && DataObject.class.isAssignableFrom(entry.getClass()))) {
            namespaces.add(NamespaceConstants.PL_OBJECT_NS);
        }
        return namespaces;
    }
}
