/*
 * Parses an entry element into an extension group bean definition whose class attribute must name
 * an Entry subtype. It also copies the element's name attribute onto a name property.
 */
package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.objects.Entry;

import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.w3c.dom.Attr;

public class EntryDefinitionParser extends BaseExtensionGroupDefinitionParser {
    /**
     * Simply get our extended entry type.
     */
    protected Class getExtendedType() { return Entry.class; }

    /**
     * Handle the group attributes, then add the name attribute.
     */
    @Override
    protected void handleAttributes(BeanDefinitionBuilder builder, List<Attr> childAttributes) {
        // The base mapping runs first, so a class attribute that is not an Entry subtype throws
        // before name is set.
        super.handleAttributes(builder, childAttributes);

        for(Attr attribute : childAttributes) {
            String name = attribute.getName();
            if(!"name".equals(name)) continue;
            builder.addPropertyValue(name, attribute.getValue());
        }
    }
}
