// Stand-in for the outside configuration module, which can't be had here.
package com.calbeto.module.configuration;

import org.springframework.beans.factory.config.ConstructorArgumentValues.ValueHolder;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Turns the attributes of a configuration element into the constructor arguments, matched by
 * name, of the bean class that the subclass names. The id attribute names the bean.
 */
public abstract class AbstractConfigurationBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {
    @Override
    protected void doParse(Element element, BeanDefinitionBuilder builder) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            String name = attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getName();
            if (!ID_ATTRIBUTE.equals(name) && !name.startsWith("xmlns")) {
                builder.getRawBeanDefinition().getConstructorArgumentValues()
                        .addGenericArgumentValue(new ValueHolder(attribute.getValue(), null, name));
            }
        }
    }
}
