/*
 * Builds the process-wide ExtensionProfile: on first use it loads every matching extension.xml on
 * the classpath into a Spring bean factory and registers each ExtensionGroup bean with the
 * profile. Groups added programmatically are registered on each getExtensionProfile call.
 */
package com.calbeto.data.api.marshalling.extension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class ExtensionProfileManager
{
	/**
	 * The classpath*: prefix makes Spring collect matching files from every classpath root, not
	 * only the first.
	 */
	private static String EXTENSION_PROFILE_URL = "classpath*:META-INF/pl-marshal/extension.xml";
	private static ExtensionProfileManager manager;

	private List<ExtensionGroup> extensionGroups = new ArrayList<ExtensionGroup>();
	private ExtensionProfile extensionProfile = new ExtensionProfile();
	private DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();

	private ExtensionProfileManager() throws ExtensionDefinitionException
	{
		XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(beanFactory);
		ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		try
		{
			for (Resource resource : resolver.getResources(EXTENSION_PROFILE_URL))
			{
				xmlReader.loadBeanDefinitions(resource);
			}
		}
		catch (IOException ignored)
		{
		}
		extensionProfile = new ExtensionProfile();
		for (String beanName : beanFactory.getBeanNamesForType(ExtensionGroup.class))
		{
			// getBean creates the group as the XML configures it; addExtensionGroup then rejects
			// it if no extendedType was set.
			ExtensionGroup extensionGroup = (ExtensionGroup) beanFactory.getBean(beanName);
			extensionProfile.addExtensionGroup(extensionGroup);
		}
	}

	/**
	 * Synchronized so concurrent first calls create only one manager.
	 */
	public static synchronized ExtensionProfileManager getInstance() throws ExtensionDefinitionException
	{
		if (manager == null)
		{
			manager = new ExtensionProfileManager();
		}
		return manager;
	}

	public void addExtensionGroups(List<ExtensionGroup> groups)
	{
		extensionGroups.addAll(groups);
	}

	public ExtensionProfile getExtensionProfile() throws ExtensionDefinitionException
	{
		for (ExtensionGroup group : extensionGroups)
		{
			// Registering a group already present overwrites the same map entries, so repeated
			// calls leave the profile as it was.
			extensionProfile.addExtensionGroup(group);
		}
		return extensionProfile;
	}

	public void destroy()
	{
		extensionProfile = null;
		extensionGroups = null;
		// Lets the bean factory run destruction callbacks for the singletons it created.
		beanFactory.destroySingletons();
	}
}
