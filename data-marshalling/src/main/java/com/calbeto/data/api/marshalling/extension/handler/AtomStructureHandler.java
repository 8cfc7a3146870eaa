package com.calbeto.data.api.marshalling.extension.handler;

import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.util.AtomUtils;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Atom structure. Link, Image and URI children are written as atom:link elements whose rel holds
 * the child's name, so such elements are bound by the name in their rel instead of "link".
 */
public class AtomStructureHandler extends StructureHandler {

    public AtomStructureHandler(String namespace, OverridableName name, Class fieldType,
                                Map<QName, FieldBinding<XMLStreamReader, XMLStreamWriter>> childBindings,
                                FieldBinding<XMLStreamReader, XMLStreamWriter> customValuesBinding) {
        super(namespace, name, fieldType, childBindings, customValuesBinding);
    }

    /**
     * A rel without a namespace takes the default namespace in scope at the link, as in the Atom
     * unmarshaller. A link without a rel keeps its element name.
     */
    @Override
    protected QName getChildName(XMLStreamReader inputStream) {
        QName childName = inputStream.getName();
        if (AtomUtils.isAtomLink(childName)) {
            QName relName = AtomUtils.getLinkQualifiedName(inputStream);
            if (relName != null) {
                childName = relName;
                if (childName.getNamespaceURI().equals("")) {
                    String defaultNamespace = inputStream.getNamespaceURI("");
                    if (defaultNamespace != null) {
                        childName = new QName(defaultNamespace, childName.getLocalPart());
                    }
                }
            }
        }
        return childName;
    }
}
