package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.marshalling.extension.Extension;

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
 * Definition parser for an extension.
 */
public class ExtensionDefinitionParser extends BaseBeanDefinitionParser {

    /**
     * A mapping of attributes for this element.
     */
    private static final Map<String, String> ATTRIBUTE_MAP = new HashMap<>();
    /**
     * A set of all the valid elements for this parser.
     */
    private static final Set<String> ELEMENT_SET = new HashSet<>(Arrays.asList("value", "enum",  "structure", "collection", "map", "group"));

    /**
     * reference wrapper class and assignment field
     */
    static {
    	// class and field describe the wrapper, stored as fieldWrapperType and fieldWrapperField.
    	ATTRIBUTE_MAP.put("class", "fieldWrapperType");
    	ATTRIBUTE_MAP.put("field", "fieldWrapperField");
        ATTRIBUTE_MAP.put("namespaceUri", "namespaceUri");
        ATTRIBUTE_MAP.put("namespacePrefix", "namespacePrefix");
    }

    /**
	 * Map the extension attributes to bean properties, resolving the class attribute.
	 */
	protected void handleAttributes(BeanDefinitionBuilder builder, List<Attr> attributes) {

		for(Attr attribute : attributes) {
			String attributeName = attribute.getName();
			// Unknown attributes are skipped without error.
			if(!ATTRIBUTE_MAP.keySet().contains(attributeName)) continue;
			// item is from the attribute map
			Object value = attribute.getValue();
            // attempt to resolve the type class
			if(attributeName.equals("class"))
				value = deriveSubClass(attribute.getValue(), Object.class );
			// add a property value
			builder.addPropertyValue(ATTRIBUTE_MAP.get(attributeName), value);
		}
	}

	/**
     * Handle the child elements for this extension.  Each valid element is parsed
     * and added to the extension's values.
     */
    @Override
    protected void handleChildElements(BeanDefinitionBuilder builder, ParserContext parserContext, List<Element> childElements) {

        // create our list of value bean definitions
        ManagedList values = new ManagedList();
        // With merge enabled, a definition inheriting from this one merges its values list with
        // this list instead of replacing it.
        values.setMergeEnabled(true);

        // Tags outside the set, such as "form", are dropped. Children are parsed without a
        // containing definition, so each is also registered as a top-level bean.
        for(Element element : childElements) {
            // check and make sure the element is valid
            if (!ELEMENT_SET.contains(element.getTagName()))
                continue;
            // get the bean builder
            values.add(parserContext.getDelegate().parseCustomElement(element));
        }
        // add property value onto the set
        builder.addPropertyValue("values", values);
    }

	/**
	 * Get the bean class for an extension.
	 */
	protected Class getBeanClass(Element element) {
		// Every extension element builds an Extension.
		return Extension.class;
	}
}
