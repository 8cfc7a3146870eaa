/*
 * Specialises the custom-value binding for Atom. Every value is handled by an
 * AtomDynamicSimpleValueHandler built for its namespace and name. Atom link elements are keyed by
 * a qualified name that AtomUtils takes from the reader, rather than by the link element's own
 * name.
 */
package com.calbeto.data.api.marshalling.custom;

import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.handler.AttributedFieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.atom.AtomDynamicSimpleValueHandler;
import com.calbeto.data.api.marshalling.extension.util.AtomUtils;
import com.calbeto.data.api.objects.FieldInfo;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

public class AtomCustomValueBinding extends AbstractXmlCustomValueBinding {
    public AtomCustomValueBinding() {}

    public AtomCustomValueBinding(CustomValueAccessStrategy customValuesGetter) {
        super(customValuesGetter);
    }

    @Override
    protected AttributedFieldHandler getValueHandler(String namespace, OverridableName name) {
        return new AtomDynamicSimpleValueHandler(namespace, name);
    }

    @Override
    protected FieldInfo getField(XMLStreamReader reader) {
        QName elementName = reader.getName();
        // For a link, the key comes from AtomUtils.getLinkQualifiedName; all other elements are
        // keyed by their own name, exactly as in the base getField.
        if (AtomUtils.isAtomLink(elementName)) {
            elementName = AtomUtils.getLinkQualifiedName(reader);
        }

        FieldInfo field = new FieldInfo();
        field.setNamespace(elementName.getNamespaceURI());
        field.setNamespacePrefix(elementName.getPrefix());
        field.setFieldName(elementName.getLocalPart());
        return field;
    }

}
