package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.marshalling.extension.StructureValue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Definition parser for a structure value.  Besides forms, a structure holds the values of its
 * own fields.  A structure without a field attribute stands for its parent object.
 */
public class StructureDefinitionParser extends SimpleValueDefinitionParser {

    // all the elements that become child values
    private static final Set<String> ELEMENT_SET = new HashSet<>(
            Arrays.asList("value", "enum", "structure", "collection", "map", "group"));

    /**
     * Parse the forms, then the child values into the childValues property.
     */
    @Override
    protected void handleChildElements(BeanDefinitionBuilder builder, ParserContext parserContext, List<Element> childElements) {
        super.handleChildElements(builder, parserContext, childElements);

        ManagedList childValues = new ManagedList();
        childValues.setMergeEnabled(true);

        for(Element childElement : childElements) {
            if(!ELEMENT_SET.contains(childElement.getTagName())) continue;
            childValues.add(parserContext.getDelegate().parseCustomElement(childElement, builder.getBeanDefinition()));
        }

        if(!childValues.isEmpty()) {
            builder.addPropertyValue("childValues", childValues);
        }
    }

    /**
     * Get the bean class for a structure.
     */
    @Override
    protected Class getBeanClass(Element element) {
        return StructureValue.class;
    }
}
