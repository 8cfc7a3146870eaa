/*
 * Loads cache-options.xml from beside this class on the classpath into a plain Spring bean
 * factory, then checks that the attributes of the custom XML element end up on CacheOptions beans.
 * One bean sets every attribute; the other leaves the times and blocking timeout out, to check
 * their defaults.
 */
package com.calbeto.data.api.client.cache.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

public class CacheOptionsNamespaceHandlerTest {

    @Test
    public void eachAttributeOfTheElementReachesItsOption() {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        // Reading the XML is what runs the namespace handler; no application context is started.
        new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ClassPathResource("cache-options.xml", getClass()));

        // The bean is looked up by its id and checked against the CacheOptions type.
        CacheOptions<?> options = factory.getBean("mediaCacheOptions", CacheOptions.class);
        assertEquals("media", options.getCacheName());
        assertEquals(500, options.getCacheMaxElements());
        assertEquals(30L, options.getCacheElementTimeToIdle());
        assertEquals(600L, options.getCacheElementTimeToLive());
        assertEquals(2000, options.getBlockingTimeoutInterval());

        // Left out, the times are unlimited and the blocking timeout is a minute, as in code.
        CacheOptions<?> defaults = factory.getBean("defaultCacheOptions", CacheOptions.class);
        assertEquals(0L, defaults.getCacheElementTimeToIdle());
        assertEquals(0L, defaults.getCacheElementTimeToLive());
        assertEquals(60000, defaults.getBlockingTimeoutInterval());
    }
}
