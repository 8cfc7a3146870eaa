/*
 * Indexes extension groups by extended class and by name, and answers lookups for a concrete class
 * by walking its superclass chain. Namespace queries gather from the topmost superclass down to
 * the class itself. getFieldBinding searches from the class upward and returns the first match, so
 * a subclass's binding shadows an ancestor's. The list queries also walk upward, drop any field
 * already supplied by a more specific class, then reverse the result so ancestors' entries come
 * first; only superclasses are followed, never interfaces.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.namespace.Namespace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExtensionProfile
{
	private Map<Class, ExtensionGroup> extensionGroupsByClass = new HashMap<Class, ExtensionGroup>();
	private Map<String, ExtensionGroup> extensionGroupsByName = new HashMap<String, ExtensionGroup>();

    /**
     * Returns the live map, so changes made through it affect later lookups.
     */
    public Map<Class, ExtensionGroup> getExtensionGroups()
	{
		return extensionGroupsByClass;
	}

    public ExtensionGroup getExtensionGroup(Class extendedType)
	{
		return extensionGroupsByClass.get(extendedType);
	}

	public ExtensionGroup getExtensionGroup(String name)
	{
		return extensionGroupsByName.get(name);
	}

	public void addExtensionGroup(ExtensionGroup extensionGroup) throws ExtensionDefinitionException
	{
		Class extendedType = extensionGroup.getExtendedType();
		// Checked before either map is touched, so a rejected group leaves the profile unchanged.
		if (extendedType == null)
		{
			throw new ExtensionDefinitionException("extendedType must be set on given extension group");
		}
		// A second group for the same class replaces the first in this map.
		extensionGroupsByClass.put(extendedType, extensionGroup);
		String name = extensionGroup.getName();
		if (name == null)
		{
			// Example: a nameless group for a class with simple name Order is stored under
			// "Order", and that name is written back onto the group.
			name = extendedType.getSimpleName();
			extensionGroup.setName(name);
		}
		extensionGroupsByName.put(name, extensionGroup);
	}

	public List<Namespace> getNamespaces(Class extendedType)
	{
		List<Namespace> namespaces = new ArrayList<Namespace>();
		// The hierarchy starts at the topmost superclass, so ancestors' namespaces precede the
		// class's own.
		for (Class hierarchyMember : getClassHierarchy(extendedType))
		{
			ExtensionGroup extensions = extensionGroupsByClass.get(hierarchyMember);
			if (extensions != null)
			{
				namespaces.addAll(extensions.getNamespaces());
			}
		}
		return namespaces;
	}

    public List<Namespace> getNamespaces(Class extendedType, PayloadForm form)
    {
        List<Namespace> namespaces = new ArrayList<Namespace>();
        for (Class hierarchyMember : getClassHierarchy(extendedType))
        {
            ExtensionGroup extensions = extensionGroupsByClass.get(hierarchyMember);
            if (extensions != null)
            {
                namespaces.addAll(extensions.getNamespaces(form));
            }
        }
        return namespaces;
    }

    public FieldBinding getFieldBinding(Class extendedType, String namespaceUri, String elementName, SchemaVersion schemaVersion, PayloadForm form) throws ExtensionDefinitionException
    {
        // Starts at the given class itself and climbs until getSuperclass returns null; a null
        // extendedType yields null immediately.
        while(extendedType != null)
        {
            ExtensionGroup extensions = extensionGroupsByClass.get(extendedType);
            if (extensions != null)
            {
                FieldBinding binding =  extensions.getFieldBinding(namespaceUri, elementName, schemaVersion, form);
                if (binding != null)
                {
                    return binding;
                }
            }
            extendedType = extendedType.getSuperclass();
        }
        return null;
    }

    public List<FieldBinding> getFieldBindings(Class extendedType, SchemaVersion schemaVersion, PayloadForm form) throws ExtensionDefinitionException
	{
		// Stays null when no class in the hierarchy has a group, so callers get null rather than
		// an empty list in that case.
		List<FieldBinding> allBindings = null;
		Set<String> fieldNames = new HashSet<String>();
		while (extendedType != null)
		{
			ExtensionGroup extensions = extensionGroupsByClass.get(extendedType);
			if (extensions != null)
			{
				if (allBindings == null)
				{
					allBindings = new ArrayList<FieldBinding>();
				}
				List<FieldBinding> extensionBindings = extensions.getFieldBindings(schemaVersion, form);
                addExtensionBindings(allBindings, extensionBindings, fieldNames);
			}
			extendedType = extendedType.getSuperclass();
		}
		if (allBindings != null)
		{
			// Example: B extends A, A's group gives bindings x, y and B's gives y, z. Walking B
			// adds z then y; walking A skips y and adds x, giving z, y, x, which reverses to x, y,
			// z with y taken from B.
			Collections.reverse(allBindings);
		}
		return allBindings;
	}

    public List<Value> getValues(Class extendedType, SchemaVersion schemaVersion) throws ExtensionDefinitionException
    {
        // Same walk, filtering and reversal as getFieldBindings, keyed on each value's field name.
        List<Value> allValues = null;
        Set<String> fieldNames = new HashSet<String>();
        while (extendedType != null)
        {
            ExtensionGroup extensions = extensionGroupsByClass.get(extendedType);
            if (extensions != null)
            {
                if (allValues == null)
                {
                    allValues = new ArrayList<Value>();
                }
                List<Value> extensionValues = extensions.getValues(schemaVersion);
                addValues(allValues, extensionValues, fieldNames);
            }
            extendedType = extendedType.getSuperclass();
        }
        if (allValues != null)
        {
            Collections.reverse(allValues);
        }
        return allValues;
    }

    // fields already bound further down the class hierarchy are not added again
    private void addExtensionBindings(List<FieldBinding> allBindings, List<FieldBinding> extensionBindings, Set<String> existingFields)
	{
		// New names are held apart until the loop ends, so duplicates within one group are all
		// kept and only names from more specific classes are filtered; the backward loop restores
		// the group's order after the caller's final reverse.
		Set<String> newFields = new HashSet<String>();
		for (int i = extensionBindings.size()-1; i >= 0; i--)
		{
			FieldBinding extensionBinding = extensionBindings.get(i);
			String newFieldName = extensionBinding.getFieldName();
			if (!existingFields.contains(newFieldName))
			{
				allBindings.add(extensionBinding);
				newFields.add(newFieldName);
			}
		}
		existingFields.addAll(newFields);
	}

    private void addValues(List<Value> allValues, List<Value> extensionValues, Set<String> existingFields)
    {
        // As in addExtensionBindings, names are only filtered against more specific classes, and
        // the backward loop keeps each group's order after the caller reverses.
        Set<String> newFields = new HashSet<String>();
        for (int i = extensionValues.size()-1; i >= 0; i--)
        {
            Value extensionValue = extensionValues.get(i);
            String newFieldName = extensionValue.getField();
            if (!existingFields.contains(newFieldName))
            {
                allValues.add(extensionValue);
                newFields.add(newFieldName);
            }
        }
        existingFields.addAll(newFields);
    }

    private List<Class> getClassHierarchy(Class extendedType)
	{
		List<Class> hierarchy = new ArrayList<Class>();
		while (extendedType != null)
		{
			hierarchy.add(extendedType);
			extendedType = extendedType.getSuperclass();
		}
		// Reversed so the chain runs from the root class down to the given class.
		Collections.reverse(hierarchy);
		return hierarchy;
	}
}
