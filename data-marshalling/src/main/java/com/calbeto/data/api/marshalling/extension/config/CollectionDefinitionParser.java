package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.marshalling.extension.CollectionValue;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Definition parser for creating a collection value
 */
public class CollectionDefinitionParser extends BaseValueDefinitionParser {

    // singleton collection of valid elements
    private static final Set<String> ELEMENT_SET = new HashSet<>(Arrays.asList("value", "enum", "structure"));

    /**
     * Constructor.
     */
    protected CollectionDefinitionParser() {

        // reset the attribute map
        ATTRIBUTE_MAP.clear();
        // The inherited mappings are replaced: "name" is no longer accepted and "elementType" is
        // added.
        ATTRIBUTE_MAP.put("field", "field");
        ATTRIBUTE_MAP.put("schema", "schema");
        ATTRIBUTE_MAP.put("lastSchema", "lastSchema");
        ATTRIBUTE_MAP.put("class", "fieldType");
        ATTRIBUTE_MAP.put("elementType", "elementType");
    }

    /**
     * Collection isn't bound to a base class.
     */
    @Override
    protected Class getFieldClassBase() {
        // Any class that resolves passes, since every class is assignable to Object.
        return Object.class;
    }

    /**
     * Handle the child element for this collection.  Collection's are required to have a
     * child element.  This element will get passed through all of our extension handlers
     * for parsing any sort of value type.
     */
    @Override
    protected void handleChildElements(BeanDefinitionBuilder builder, ParserContext parserContext, List<Element> childElements) {
        // throw an error unless we have exactly one value for our collection
        if(childElements.size() != 1) {
            // Zero children or more than one fails. Whitespace does not count as a child.
            throw new IllegalStateException("A collection must have one and only one value element specified.");
        }

        // get the element
        Element element = childElements.get(0);

        // throw an error if we have an unknown element
        if(!ELEMENT_SET.contains(element.getTagName())) {
            // In MessageFormat, '' prints one quote, giving e.g. Element 'map' must be of one of
            // the following elements: [...]. "map" and "collection" cannot be the value of a
            // collection.
            throw new IllegalStateException(MessageFormat.format("Element ''{0}'' must be of one of the following elements: {1}", element.getTagName(), ELEMENT_SET.toString()));
        }

        // handle the child element
        Object value = parserContext.getDelegate().parseCustomElement(element, builder.getBeanDefinition());

        // and the property value
        builder.addPropertyValue("elementValue", value);
    }

    /**
     * Capture the bean class
     */
    @Override
    protected Class getBeanClass(Element element) {
        // Every collection element builds a CollectionValue.
        return CollectionValue.class;
    }
}
