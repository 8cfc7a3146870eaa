package com.calbeto.data.api.marshalling.extension.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for implementing a bean definition parser.
 */
public abstract class BaseBeanDefinitionParser extends AbstractBeanDefinitionParser {

    /**
     * Builds the bean definition by handing the element's attributes and child
     * elements to the subclass hooks.
     */
    @Override
    protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {
        // The builder is created first because every later step adds to it. Subclasses that
        // override getBuilder may return a child definition instead of a root one.
        BeanDefinitionBuilder builder = getBuilder(element);
        // Runs before any attribute or child is handled, so settings made here are already on the
        // builder when those hooks run.
        handleInitialization(element, builder);

        // Iterate over the attributes of the element and set
        // corresponding properties
        NamedNodeMap attributeNodes = element.getAttributes();
        // Attributes are copied out of the DOM map so subclasses get a plain List.
        List<Attr> childAttributes = new ArrayList<>();

        // build our collection of attributes to explore;
        for(int i = 0; i < attributeNodes.getLength(); i++) {
            // The cast holds because the attribute map of an Element holds only attribute nodes.
            childAttributes.add((Attr) attributeNodes.item(i));
        }

        // act on our attributes
        handleAttributes(builder, childAttributes);

        // Now we want to handle our sub-elements
        NodeList childNodes = element.getChildNodes();
        List<Element> childElements = new ArrayList<>();

        // iterate over our sub-elements
        for(int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            // Only element nodes are kept. Whitespace, text and comment nodes between tags are
            // dropped, so subclasses that count children see only tags.
            if(child instanceof Element) {
                childElements.add((Element) child);
            }
        }

        // allow the registration of child elements
        handleChildElements(builder, parserContext, childElements);

        return builder.getBeanDefinition();
    }

    /**
     * Retrieves a subclass represented by the provided class name ensuring that
     * it derives from a more generic type.
     */
    @SuppressWarnings("unchecked")
    protected final Class deriveSubClass(String className, Class parent) {
        Class subclass;
        try {
            subclass = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // The lookup failure is kept as the cause, so the missing class name still shows in
            // the trace.
            throw new IllegalArgumentException("Problem resolving class name", e);
        }

        // check to see if our value is assignable
        if(!parent.isAssignableFrom(subclass))
            throw new IllegalArgumentException("Class name does not resolve to a subclass of " + parent.toString());
        // isAssignableFrom is also true when the class equals parent, so naming the parent type
        // itself passes.
        return subclass;
    }

    /**
     * Can be overridden by subclasses to handle particular initializations
     * of the bean definition.
     */
    protected void handleInitialization(Element element, BeanDefinitionBuilder builder) {
    }

    /**
     * Handle any attributes for the current element.
     */
    protected abstract void handleAttributes(BeanDefinitionBuilder builder, List<Attr> attributes);

    /**
     * Handle the inner XML for this element.
     */
    protected abstract void handleChildElements(BeanDefinitionBuilder builder,
                                                ParserContext parserContext,
                                                List<Element> childElements);

    /**
     * Get a specific bean definition builder type.
     */
    protected BeanDefinitionBuilder getBuilder(Element element) {
        // The bean class is chosen per element by the subclass.
        return BeanDefinitionBuilder.rootBeanDefinition(getBeanClass(element));
    }

    protected abstract Class getBeanClass(Element element);

    @Override
    protected boolean shouldGenerateIdAsFallback() {
        // An element without an id attribute is still registered, under a generated name, instead
        // of being rejected.
        return true;
    }
}
