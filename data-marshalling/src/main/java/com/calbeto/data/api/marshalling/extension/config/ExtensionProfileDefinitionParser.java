/*
 * Parses a profile element into an ExtensionProfile bean definition that takes no properties. Its
 * attributes are ignored, and each child element is handed to the parser registered for its tag.
 */
package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.marshalling.extension.ExtensionProfile;

import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class ExtensionProfileDefinitionParser extends BaseBeanDefinitionParser {

    @Override
    protected void handleAttributes(BeanDefinitionBuilder builder, List<Attr> attributes) {
    }

    @Override
    protected void handleChildElements(BeanDefinitionBuilder builder, ParserContext parserContext, List<Element> childElements) {
        for(Element childElement : childElements) {
            // No containing bean is passed, so each child is registered in the context as its own
            // bean instead of being stored on the profile.
            parserContext.getDelegate().parseCustomElement(childElement);
        }
    }

    @Override
    protected Class getBeanClass(Element element) {
        return ExtensionProfile.class;
    }

    @Override
    protected boolean shouldFireEvents() {
        // No component registration event is fired for the profile bean itself.
        return false;
    }
}
