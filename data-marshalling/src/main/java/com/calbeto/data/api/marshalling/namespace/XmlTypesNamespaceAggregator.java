/*
 * Adds the XML Schema instance namespace needed for xsi:type attributes whenever the marshalling
 * context reports that types are marshalled, and otherwise returns an empty set.
 */
package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Aggregates the namespaces that will be needed due to xsi:type fields and components.
 */
public class XmlTypesNamespaceAggregator implements NamespaceAggregator {
    /**
     * Kept by reference and queried on each getNamespaces call, so the flag is read at aggregation
     * time, not at construction.
     */
    private MarshallingContext marshalContext;

    /**
     * Constructor.
     */
    public XmlTypesNamespaceAggregator(MarshallingContext marshalContext) {
        this.marshalContext = marshalContext;
    }

    /* (non-Javadoc)
     * @see com.calbeto.data.api.marshalling.namespace.NamespaceAggregator#
     * getNamespaces(java.util.Collection)
     */
    @Override
    public Collection<Namespace> getNamespaces(Collection<Namespace> existingNamespaces) throws MarshallingException {
        Set<Namespace> namespaces = new HashSet<Namespace>();
        // existingNamespaces is not consulted, so the namespace is returned even if already
        // declared.
        if (marshalContext.isMarshalTypes()) {
            // xsi:type
            namespaces.add(NamespaceConstants.XML_SCHEMA_INSTANCE_NS);
        }
        return namespaces;
    }
}
