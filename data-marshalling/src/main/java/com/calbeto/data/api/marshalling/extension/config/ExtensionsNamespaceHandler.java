package com.calbeto.data.api.marshalling.extension.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * A namespace handler for extension logic.  Each extension is added to the
 * application context
 */
public class ExtensionsNamespaceHandler extends NamespaceHandlerSupport {

    /**
     * register the bean definition parsers for each element
     */
	@Override
	public void init() {
        // register the base group for the extension
		registerBeanDefinitionParser("entry", new EntryDefinitionParser());
		// Tag names here must match the names checked in the parsers' element sets, e.g.
		// "extension" and "value".
		registerBeanDefinitionParser("list", new ListDefinitionParser());
        registerBeanDefinitionParser("extensionProfile", new ExtensionProfileDefinitionParser());
        // base extension components
        registerBeanDefinitionParser("extension", new ExtensionDefinitionParser());
        // One parser instance serves every occurrence of its tag, so instance fields such as
        // ATTRIBUTE_MAP are shared across them.
        registerBeanDefinitionParser("value", new SimpleValueDefinitionParser());
        registerBeanDefinitionParser("form", new FormDefinitionParser());
        registerBeanDefinitionParser("structure", new StructureDefinitionParser());
        registerBeanDefinitionParser("enum", new EnumDefinitionParser());
        registerBeanDefinitionParser("collection", new CollectionDefinitionParser());
        registerBeanDefinitionParser("map", new MapDefinitionParser());
        registerBeanDefinitionParser("group", new GroupDefinitionParser());
	}
}
