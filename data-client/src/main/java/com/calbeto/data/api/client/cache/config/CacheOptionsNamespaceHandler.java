/*
 * Lets Spring XML configuration declare a clientCacheOptions element that is parsed into a
 * CacheOptions bean.
 */
package com.calbeto.data.api.client.cache.config;

import com.calbeto.module.configuration.AbstractConfigurationBeanDefinitionParser;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;
import org.w3c.dom.Element;

public class CacheOptionsNamespaceHandler extends NamespaceHandlerSupport {
    @Override
    public void init() {
        // Binds the element name clientCacheOptions to the parser below.
        registerBeanDefinitionParser("clientCacheOptions", new ClientCacheConfigurationDefinitionParser());
    }

    public class ClientCacheConfigurationDefinitionParser extends AbstractConfigurationBeanDefinitionParser {
        /**
         * Every element this parser handles becomes a CacheOptions instance.
         */
        protected Class getBeanClass(Element element) {
            return CacheOptions.class;
        }
    }
}
