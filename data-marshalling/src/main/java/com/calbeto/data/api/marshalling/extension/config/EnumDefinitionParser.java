package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.marshalling.extension.EnumValue;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Handles the EnumValue definition.
 */
public class EnumDefinitionParser extends SimpleValueDefinitionParser {

    /** basic constructor */
    EnumDefinitionParser() {
        // The base value mappings are set first; the two below are added on top.
        super();

        ATTRIBUTE_MAP.put("enumValues", "enumValues");
        // The "unknown" attribute is stored under the unknownValue property.
        ATTRIBUTE_MAP.put("unknown", "unknownValue");
    }

    /**
     * Enum values are not bound to a base field class.
     */
    @Override
    protected Class getFieldClassBase() {
        return Object.class;
    }

    /**
     * Simply handle the enumValues attribute differently
     */
    @Override
    protected Object handleAttribute(BeanDefinitionBuilder builder, Attr attribute) {
        // The base conversion runs for every attribute; for enumValues its result is discarded.
        Object convertedValue = super.handleAttribute(builder, attribute);
        String name = attribute.getName();
        if(name.equals("enumValues")) {
            // Only spaces are removed before splitting, so "a, b ,c" gives [a, b, c]. "a,,b" keeps
            // an empty middle entry, and trailing empty entries are dropped by split.
            return attribute.getValue().replaceAll(" ", "").split(",");
        } else {
            return convertedValue;
        }
    }

    /**
     * Get the attributed bean class
     */
    protected Class getBeanClass(Element element) { return EnumValue.class; }
}
