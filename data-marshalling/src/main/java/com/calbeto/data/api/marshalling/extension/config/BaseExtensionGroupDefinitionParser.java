package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.marshalling.extension.ExtensionGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Base definition parser for groups
 */
public abstract class BaseExtensionGroupDefinitionParser extends BaseBeanDefinitionParser {

    /**
     * A map of valid attributes for a group element
     */
    private static final Map<String, String> ATTRIBUTE_MAP = new HashMap<>();

    static {
        // "class" is the only attribute read here and becomes the extendedType property. Any other
        // attribute is skipped unless a subclass reads it.
        ATTRIBUTE_MAP.put("class", "extendedType");
    }

    /**
     * Set of approved elements
     */
    private static final Set<String> elements = new HashSet<>(Arrays.asList("extension"));

    /**
     * Set an init method on a value group
     * @param element xml node
     * @param builder bean definition builder
     */
    protected void handleInitialization(Element element, BeanDefinitionBuilder builder) { 
        // Every group definition gets "init" as its init method, so the bean class must have one.
        builder.setInitMethodName("init");     
    }

    /**
     * Handle any attributes pertaining to the group.  Currently we're only
     * handling the class derivation of any attached value group.
     */
    protected void handleAttributes(BeanDefinitionBuilder builder, List<Attr> childAttributes) {

        for(Attr attribute : childAttributes) {
            String name = attribute.getName();
            // Unknown attributes are skipped without error.
            if(!ATTRIBUTE_MAP.keySet().contains(name)) continue;
            // look up the property name
            Object value = null;
            // derive the attribute class if applicable
            if(name.equals("class")) value = deriveSubClass(attribute.getValue(), getExtendedType());
            // add a property value
            builder.addPropertyValue(ATTRIBUTE_MAP.get(name), value);
        }
    }

    /**
     * Handle all of the children of any group.  Add any known values this group
     * may have.
     */
    protected void handleChildElements(BeanDefinitionBuilder builder, ParserContext parserContext,
            List<Element> childElements) {

        // we want to create a new list if necessary
        ManagedList extensions = new ManagedList();

        for(Element childElement : childElements) {
            if (!elements.contains(childElement.getTagName())) continue;
            // allow the extension to parse the element
            BeanDefinition childBean = parserContext.getDelegate().parseCustomElement(childElement, builder.getBeanDefinition());
            // Only "extension" children reach here; other tags are dropped. The list is set as
            // "extensions" even when it is empty.
            extensions.add(childBean);
        }

        // now we want to add these values to the group
        builder.addPropertyValue("extensions", extensions);
    }

    /**
     * Get the bean class of this particular definition.
     */
    @Override
    protected Class getBeanClass(Element element) {
        // The bean class is the same for every group; only the extended type differs by subclass.
        return ExtensionGroup.class;
    }

    /**
     * The type of Payload that this extension group is associated with.
     */
    protected abstract Class getExtendedType();
}
