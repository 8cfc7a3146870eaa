package com.calbeto.data.api.marshalling.extension.util;

import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

public abstract class AtomUtils {

    /**
      * Used to split the namespace from the keyword in a link REL element
      */
    private static final Pattern EXTENSION_LINK_REL_PATTERN = Pattern.compile("(.*)#(.*)");

    /**
     * Retrieves a link's REL value, parses it into a QName, and returns that QName.
     * Supports both namespaced and non-namespaced REL keywords.
     *
     * @param reader The reader showing the "link" start element
     * @return A QName for the REL value, or null if the link has no non-empty REL attribute
     */
    public static QName getLinkQualifiedName(XMLStreamReader reader) {
        // The rel attribute in the Atom namespace wins. An unprefixed rel is read only when that
        // one is absent.
        String rel = reader.getAttributeValue(NamespaceConstants.ATOM_URI, "rel");
        if (rel == null) {
            rel = reader.getAttributeValue(null, "rel");
        }
        return parseLinkRelAttribute(rel);
    }

    public static QName parseLinkRelAttribute(String rel) {
        if (rel == null || rel.length() == 0) {
            return null;
        }
        // The greedy first group splits at the last '#', so "urn:ns#thumb" becomes namespace
        // "urn:ns" with local part "thumb". A rel without '#' becomes a QName with no namespace.
        Matcher matcher = EXTENSION_LINK_REL_PATTERN.matcher(rel);
        return matcher.matches() ? new QName(matcher.group(1), matcher.group(2)) : new QName(null, rel);
    }


    // Returns true if the qualifiedName is the Atom "link" element.
    public static boolean isAtomLink(QName qualifiedName) {
        // qualifiedName must not be null.
        return NamespaceConstants.ATOM_URI.equals(qualifiedName.getNamespaceURI())
                && "link".equals(qualifiedName.getLocalPart());
    }

}
