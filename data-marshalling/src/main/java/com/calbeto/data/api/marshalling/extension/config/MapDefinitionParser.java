package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.marshalling.extension.MapValue;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Definition parser for a map value.  Requires a single element child
 * to specify the map value.
 */
public class MapDefinitionParser extends BaseValueDefinitionParser {

    // singleton collection of valid elements
    private static final Set<String> ELEMENT_SET = new HashSet<>(Arrays.asList("value", "enum", "structure", "collection"));

    /**
     * Constructor.
     */
    protected MapDefinitionParser() {

        // reset the attribute map
        ATTRIBUTE_MAP.clear();
        // The inherited mappings are replaced: "name" is dropped, and "valueType" and "keyName"
        // are added.
        ATTRIBUTE_MAP.put("field", "field");
        ATTRIBUTE_MAP.put("schema", "schema");
        ATTRIBUTE_MAP.put("lastSchema", "lastSchema");
        ATTRIBUTE_MAP.put("class", "fieldType");
        ATTRIBUTE_MAP.put("valueType", "valueType");
        ATTRIBUTE_MAP.put("keyName", "keyName");
    }

    /**
     * The base class is a simple map
     * @return the class for map value to bind to
     */
    @Override
    protected Class getFieldClassBase() {
        // The class attribute must name a Map type, e.g. java.util.HashMap passes and
        // java.lang.Object fails.
        return Map.class;
    }

    /**
     * Handle the child element for this map.  Maps are required to have a
     * child element.  This element will get passed through all of our extension handlers
     * for parsing any sort of value type.
     */
    @Override
    protected void handleChildElements(BeanDefinitionBuilder builder, ParserContext parserContext, List<Element> childElements) {
        // throw an error unless we have exactly one value for our map
        if(childElements.size() != 1) throw new IllegalStateException("A map must have one and only one value element specified.");

        // get the element
        Element element = childElements.get(0);

        // throw an error if we have an unknown element
        if(!ELEMENT_SET.contains(element.getTagName())) {
            // "map" and "group" are excluded, so a map cannot hold another map directly. Example
            // message: Element map not permitted.
            throw new IllegalStateException(
                    MessageFormat.format("Element {0} not permitted.  A map must be of one of the following elements: {1}", element.getTagName(), ELEMENT_SET.toString()));
        }

        // handle the child element
        Object value = parserContext.getDelegate().parseCustomElement(element, builder.getBeanDefinition());

        // and the property value
        builder.addPropertyValue("mapValue", value);
    }

    /**
     * Simply get the bean class for this map value
     */
	@Override
	protected Class getBeanClass(Element element) {
		// Every map element builds a MapValue.
		return MapValue.class;
	}
}
