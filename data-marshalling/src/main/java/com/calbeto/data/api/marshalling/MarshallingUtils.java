package com.calbeto.data.api.marshalling;

import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.namespace.Namespace;
import com.calbeto.data.api.marshalling.namespace.NamespaceComparator;
import com.calbeto.data.api.objects.FieldInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class MarshallingUtils {

    /**
     * Requires the reader to be on a start tag. The depth count passes over nested elements, and
     * the reader ends on the event after the matching end tag.
     */
    public static void skipElement(XMLStreamReader xmlReader) throws MarshallingException {
        if (!xmlReader.isStartElement()) {
            throw new MarshallingException("Cannot skip tag if not currently at a start tag.");
        }
        try {
            int depth = 1;
            while (depth > 0) {
                int eventType = xmlReader.next();
                if (eventType == XMLStreamReader.START_ELEMENT) {
                    depth++;
                } else if (eventType == XMLStreamReader.END_ELEMENT) {
                    depth--;
                }
            }
            // skip past the end tag
            xmlReader.next();

        } catch (XMLStreamException se) {
            throw new MarshallingException(se);
        }
    }

    /**
     * The reader must have just returned elementType. On return, the matching close has been
     * consumed. If the stream ends first, the method returns without error.
     */
    public static void skipElement(JsonStreamReader reader, JsonElement.Type elementType) throws MarshallingException {
        if (elementType != JsonElement.Type.ArrayStart && elementType != JsonElement.Type.ObjectStart) {
            // Not currently at the start of an element, nothing to skip.
            return;
        }

        // Stack of closing tags. Start with closing tag of the current element.
        Stack<JsonElement.Type> closingTypes = new Stack<JsonElement.Type>();
        closingTypes.push(elementType == JsonElement.Type.ArrayStart
                ? JsonElement.Type.ArrayEnd : JsonElement.Type.ObjectEnd);

        try {
            JsonElement element = reader.nextElement();
            while (element != null) {
                // If we found the closing tag on top of the stack then pop it off. If we are back to the original start tag, then this is the end for us.
                if (element.type == closingTypes.peek()) {
                    if (closingTypes.size() == 1) {
                        return;
                    } else {
                        closingTypes.pop();
                    }
                }

                // If we found a start tag, then push the corresponding closing tag.
                if (element.type == JsonElement.Type.ArrayStart) {
                    closingTypes.push(JsonElement.Type.ArrayEnd);
                } else if (element.type == JsonElement.Type.ObjectStart) {
                    closingTypes.push(JsonElement.Type.ObjectEnd);
                }

                element = reader.nextElement();
            }
        } catch (Exception e) {
            // Reader failures of any kind surface as MarshallingException.
            throw new MarshallingException(e.getMessage(), e);
        }
    }

    /**
     * Expects the reader inside elementName, past its start tag. The depth count stops an inner
     * element of the same name from being taken as the end. The reader ends on the event after
     * that end tag.
     */
    public static void skipToEndTag(XMLStreamReader xmlReader, QName elementName) throws MarshallingException {

        try {
            int depth = 0;
            int eventType = xmlReader.getEventType();
            while (!xmlReader.isEndElement() || !xmlReader.getName().equals(elementName) || depth != 0) {
                if (eventType == XMLStreamReader.START_ELEMENT) {
                    depth++;
                } else if (eventType == XMLStreamReader.END_ELEMENT) {
                    depth--;
                }
                eventType = xmlReader.next();
            }
            xmlReader.next();
        } catch (XMLStreamException se) {
            throw new MarshallingException(se);
        }
    }

    public static Collection<Namespace> getFieldNamespaces(Collection<FieldInfo> fields,
            Collection<Namespace> reservedNamespaces, NamespacePrefixGenerator prefixGenerator)
            throws MarshallingException {
        // Null or empty input gives an empty list, and the generator is left unchanged.
        if (fields == null || fields.isEmpty()) {
            return Collections.emptyList();
        }

        // Collect info around the fields and return predefined values, indexing on the uri
        Map<String, String> prefixLookupMap = new HashMap<String, String>();
        // A later field's explicit prefix for a URI overrides an earlier one.
        for (FieldInfo field : fields) {
            String prefixValue = field.getNamespacePrefix();
            if (prefixValue != null && prefixValue.length() > 0) {
                prefixLookupMap.put(field.getNamespace(), prefixValue);
            }
        }

        // Reserved namespaces are applied last, so their prefixes win over field prefixes for the
        // same URI.
        if (reservedNamespaces != null) {
            for (Namespace namespace : reservedNamespaces) {
                prefixLookupMap.put(namespace.getUri(), namespace.getPrefix());
            }
        }
        // Every known prefix is excluded before generation, so a generated prefix never clashes
        // with one given explicitly.
        prefixGenerator.addExcludePrefixes(prefixLookupMap.values());

        // Build up namespaces and use defaults when required
        Set<Namespace> namespaces = new TreeSet<Namespace>(new NamespaceComparator());
        Map<String, Namespace> customNamespaces = new HashMap<String, Namespace>();
        for (FieldInfo field : fields) {

            String prefix = field.getNamespacePrefix();
            String uri = field.getNamespace();
            // A field without a prefix reuses its URI's prefix or gets a generated one, which
            // later fields with that URI share. For example, two unprefixed fields in one new URI
            // both get "pl1" when nothing is excluded. A field with no URI keeps its empty prefix.
            if ((prefix == null || prefix.length() == 0) && uri != null && uri.length() > 0) {
                if (prefixLookupMap.keySet().contains(uri)) {
                    prefix = prefixLookupMap.get(uri);
                } else {
                    prefix = prefixGenerator.getNext();
                    prefixLookupMap.put(uri, prefix);
                }
            }

            Namespace namespace = new Namespace(prefix, field.getNamespace());
            Namespace existingNamespaceForPrefix = customNamespaces.get(prefix);
            // A prefix already bound to a different namespace in this call is rejected.
            if (existingNamespaceForPrefix != null && !namespace.equals(existingNamespaceForPrefix)) {
                throw new MarshallingException(String
                        .format("Cannot have multiple namespaces with same prefix and different uris, prefix=%s, uri1=%s ,uri2=%s",
                                prefix, namespace.getUri(), existingNamespaceForPrefix.getUri()));
            }
            customNamespaces.put(prefix, namespace);
            namespaces.add(namespace);
        }

        return namespaces;
    }

    public static void writeAttributes(Map<QName, String> additionalAttributes, XMLStreamWriter xmlWriter)
            throws MarshallingException {
        // A null map writes no attributes.
        if (additionalAttributes == null) {
            return;
        }

        for (QName attributeName : additionalAttributes.keySet()) {
            String attributeValue = additionalAttributes.get(attributeName);
            String attributeNamespace = attributeName.getNamespaceURI();
            try {
                if (attributeNamespace != null && !attributeNamespace.equals("")) {
                    xmlWriter.writeAttribute(attributeNamespace, attributeName.getLocalPart(), attributeValue);
                } else {
                    // When the namespace is null we have to use this version of writeAttribute to ensure that the
                    // attribute is not written with a bogus, autogenerated namespace.
                    xmlWriter.writeAttribute(attributeName.getLocalPart(), attributeValue);
                }
            } catch (XMLStreamException e) {
                throw new MarshallingException(
                        String.format("Error writing attribute %s=%s", attributeName, attributeValue));
            }
        }
    }
}
