package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.marshalling.extension.SimpleValue;

import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Definition parser for a simple value.  Its form children describe how the value is written in
 * each payload form.
 */
public class SimpleValueDefinitionParser extends BaseValueDefinitionParser {

    // the only child element of a simple value
    private static final String FORM_ELEMENT = "form";

    /**
     * Constructor.  A value may carry its own namespace.
     */
    protected SimpleValueDefinitionParser() {
        super();

        ATTRIBUTE_MAP.put("namespaceUri", "namespaceUri");
        ATTRIBUTE_MAP.put("namespacePrefix", "namespacePrefix");
    }

    /**
     * A simple value may be of any class.
     */
    @Override
    protected Class getFieldClassBase() {
        return Object.class;
    }

    /**
     * Parse the form children into the forms property.  Other children are skipped.
     */
    @Override
    protected void handleChildElements(BeanDefinitionBuilder builder, ParserContext parserContext, List<Element> childElements) {
        ManagedList forms = new ManagedList();
        // With merge enabled, a value using "ref" adds its forms to the parent's.
        forms.setMergeEnabled(true);

        for(Element childElement : childElements) {
            if(!FORM_ELEMENT.equals(childElement.getTagName())) continue;
            forms.add(parserContext.getDelegate().parseCustomElement(childElement, builder.getBeanDefinition()));
        }

        // Without forms the property is left unset, so a parent's forms are kept.
        if(!forms.isEmpty()) {
            builder.addPropertyValue("forms", forms);
        }
    }

    /**
     * Get the bean class for a simple value.
     */
    @Override
    protected Class getBeanClass(Element element) {
        return SimpleValue.class;
    }
}
