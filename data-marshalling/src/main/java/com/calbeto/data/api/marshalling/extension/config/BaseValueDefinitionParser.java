package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.marshalling.SchemaVersion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Base class for all value parsers.
 */
public abstract class BaseValueDefinitionParser  extends BaseBeanDefinitionParser {

    // map of attributes for a basic value
    protected Map<String, String> ATTRIBUTE_MAP = new HashMap<>();

    /**
     * basic constructor
     */
    protected BaseValueDefinitionParser() {
        // The map is an instance field, so subclass constructors can clear and refill it without
        // touching other parsers. This constructor runs before theirs, so their changes win.
        ATTRIBUTE_MAP.put("field", "field");
        ATTRIBUTE_MAP.put("name","name");
        ATTRIBUTE_MAP.put("schema","schema");
        ATTRIBUTE_MAP.put("lastSchema", "lastSchema");
        // The "class" attribute is stored under the fieldType property.
        ATTRIBUTE_MAP.put("class", "fieldType");
    }

    /**
     * Handle the conversion of a value type.
     */
    protected Object handleAttribute(BeanDefinitionBuilder builder, Attr attribute) {
        String attributeName = attribute.getName();
        Object value = attribute.getValue();        
        // schema and lastSchema become SchemaVersion objects; every other attribute stays a string
        // unless "class" below changes it.
        if(attributeName.equals("schema") || attributeName.equals("lastSchema")) {
            value = SchemaVersion.fromString(attribute.getValue());
        }
        // The class must resolve to a subtype of this parser's field base.
        if(attributeName.equals("class")) value = deriveSubClass(attribute.getValue(), getFieldClassBase());
        return value;
    }

    /**
     * Map the value handler attributes to the bean attributes.  Currently we populate any
     * schema or lastschema versions and resolve the field class.
     */
    protected void handleAttributes(BeanDefinitionBuilder builder, List<Attr> attributes) {

        for(Attr attribute : attributes) {
            String attributeName = attribute.getName();
            // Attributes not in the map, including "ref", never become properties.
            if(!ATTRIBUTE_MAP.keySet().contains(attributeName)) continue;
            // now add the property value on
            builder.addPropertyValue(ATTRIBUTE_MAP.get(attributeName),
                    handleAttribute(builder, attribute));
        }
    }

    /**
     * Handle the building of a child path builder.  Allows a bean to be a simple
     * reference to a parent
     */
    @Override
    protected BeanDefinitionBuilder getBuilder(Element element) {

        // now check to see if we have a parent
        if(element.hasAttribute("ref")) {
            // With "ref", the element becomes a child of the named bean and inherits its
            // definition; getBeanClass is not consulted. Properties set here override the
            // inherited ones.
            return BeanDefinitionBuilder.childBeanDefinition(element.getAttribute("ref"));
        }
        // otherwise return the original builder for this element
        return super.getBuilder(element);
    }

    /**
     * Get the base class for this value type.
     */
    protected abstract Class getFieldClassBase();
}
