package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.marshalling.extension.ValueGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Bean definition parser for a value group.  Creates a ValueGroup for later use
 */
public class GroupDefinitionParser extends BaseBeanDefinitionParser {

	// all the elements we care about
	private static Set<String> ELEMENT_SET = new HashSet<>(
            Arrays.asList("value", "enum", "structure", "collection", "map"));

	// all of our various attribute mappings
	protected Map<String, String> ATTRIBUTE_MAP = new HashMap<>();

	/**
	 * Register the attribute mappings.
	 */
	protected GroupDefinitionParser() {
        // Only the namespace attributes are read, and they are stored as plain strings; a group
        // has no class attribute.
        ATTRIBUTE_MAP.put("namespaceUri", "namespaceUri");
        ATTRIBUTE_MAP.put("namespacePrefix", "namespacePrefix");
	}

	/**
	 * Simply handle registering the value group attributes on the parent
	 */
	@Override
	protected void handleAttributes(BeanDefinitionBuilder builder,
			List<Attr> attributes) {
		for(Attr attribute : attributes) {
			String attributeName = attribute.getName();
			if(!ATTRIBUTE_MAP.keySet().contains(attributeName)) continue;
			// add a property value
			builder.addPropertyValue(ATTRIBUTE_MAP.get(attributeName),
					attribute.getValue());
		}
	}

	/**
	 * Iterate over all of the child elements.  Verify they are allowed and then attempt
	 * to parse them.
	 */
	@Override
	protected void handleChildElements(BeanDefinitionBuilder builder,
			ParserContext parserContext, List<Element> childElements) {

        // create our list of value bean definitions
        ManagedList values = new ManagedList();
        // With merge enabled, a group using "ref" merges its values with the parent's list.
        values.setMergeEnabled(true);

        // "group" is not in the set, so groups do not nest. Children get this definition as their
        // container, so they are not registered on their own.
        for(Element childElement : childElements) {
            // check and make sure the element is valid
            if (!ELEMENT_SET.contains(childElement.getTagName())) continue;
            // get the bean builder
            values.add(parserContext.getDelegate().parseCustomElement(
                    childElement, builder.getBeanDefinition()));
        }
        // now add the values to the group
        builder.addPropertyValue("values", values);

	}

	/**
	 * Create a value group to house our group of extension classes
	 */
	@Override
	protected Class getBeanClass(Element element) {
		// Every group element without "ref" builds a ValueGroup.
		return ValueGroup.class;
	}

	/**
	 * Allow referencing.
	 */
	@Override
	protected BeanDefinitionBuilder getBuilder(Element element) {
		// now check to see if we have a parent
        if(element.hasAttribute("ref")) {
            // With "ref", the bean class comes from the named parent bean.
            return BeanDefinitionBuilder.childBeanDefinition(element.getAttribute("ref"));
        }
        // otherwise return the original builder for this element
        return super.getBuilder(element);
	}
}
