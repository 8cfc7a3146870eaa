/*
 * Bundles the extensions registered for one extended type and serves their namespaces and field
 * bindings with memoization. setExtensions stores the list, raises highestVersion from each
 * extension's own maximum, and clears every cache. init copies the group's extendedType into each
 * extension and initializes it, so setExtendedType and setExtensions must both come first.
 * Namespaces are cached overall and per payload form, binding lists per version and form, and
 * single bindings per qualified name, version and form; entries are filled on first request and
 * kept until setExtensions runs again.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.namespace.Namespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class ExtensionGroup
{
	private String name;
	private Class extendedType;
	private List<Extension> extensions;

	/**
	 * Null means not yet computed, as distinct from an empty list, which is a computed result.
	 */
	private List<Namespace> allNamespaces;
	private Map<PayloadForm, List<Namespace>> namespacesByForm = new HashMap<PayloadForm, List<Namespace>>();

    /**
     * Only hits are stored, so a lookup that finds no binding scans every extension again on each
     * call.
     */
    private Map<QNameKey, FieldBinding> bindingsByQName = new HashMap<QNameKey, FieldBinding>();

    private Map<VersionFormKey, List<FieldBinding>> bindingsByForm = new HashMap<VersionFormKey, List<FieldBinding>>();

    private SchemaVersion highestVersion = new SchemaVersion(0, 0, 0);

	public void init() throws ExtensionDefinitionException
	{
		initializeExtensions();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Class getExtendedType()
	{
		return extendedType;
	}

	public void setExtendedType(Class extendedType)
	{
		this.extendedType = extendedType;
	}

	public List<Extension> getExtensions()
	{
		return extensions;
	}

	public void setExtensions(List<Extension> extensions)
	{
		this.extensions = extensions;
        for (Extension extension : extensions)
        {
            SchemaVersion version = extension.getHighestVersion();
            if (version != null && version.compareTo(highestVersion) > 0)
            {
                highestVersion = version;
            }
        }
        // Caches built from the previous extensions would otherwise keep being served;
        // highestVersion is not reset and keeps the largest version seen so far.
        allNamespaces = null;
        namespacesByForm.clear();
        bindingsByForm.clear();
        bindingsByQName.clear();
    }

    public List<Namespace> getNamespaces()
    {
        if(allNamespaces == null)
        {
            allNamespaces = new ArrayList<Namespace>();
            // Namespaces are appended in extension order, and duplicates across extensions are not
            // removed here.
            for(Extension extension : extensions)
            {
                allNamespaces.addAll(extension.getNamespaces());
            }
        }
        return allNamespaces;
    }

    public List<Namespace> getNamespaces(PayloadForm form)
    {
        List<Namespace> namespaces = namespacesByForm.get(form);
        if (namespaces == null)
        {
            namespaces = new ArrayList<Namespace>();
            for (Extension extension : extensions)
            {
                namespaces.addAll(extension.getNamespaces(form));
            }
            namespacesByForm.put(form, namespaces);
        }
        return namespaces;
    }

    public FieldBinding getFieldBinding(String namespaceUri, String elementName, SchemaVersion schemaVersion, PayloadForm form) throws ExtensionDefinitionException
    {
        // The key combines namespace URI, element name, version and form, so the same element
        // under another version or form is looked up and cached separately.
        QNameKey key = new QNameKey(new QName(namespaceUri, elementName), new VersionFormKey(schemaVersion, form));
        FieldBinding binding = bindingsByQName.get(key);
        if (binding != null)
        {
            return binding;
        }
	    // The first extension in list order that yields a binding wins, and later extensions are
	    // not consulted.
	    for (Extension extension : extensions)
        {
            binding = extension.getFieldBinding(namespaceUri, elementName, schemaVersion, form);
            if (binding != null)
            {
                bindingsByQName.put(key, binding);
                return binding;
            }
        }
        return null;
    }

    public List<FieldBinding> getFieldBindings(SchemaVersion schemaVersion, PayloadForm form) throws ExtensionDefinitionException
    {
        VersionFormKey key = new VersionFormKey(schemaVersion, form);
        List<FieldBinding> fieldBindings = bindingsByForm.get(key);
        if (fieldBindings == null)
        {
            fieldBindings = new ArrayList<FieldBinding>();
        	for (Extension extension : extensions)
        	{
	            List<FieldBinding> extensionBindings = extension.getFieldBindings(schemaVersion, form);
	            fieldBindings.addAll(extensionBindings);
        	}
            // The same list instance is returned for every later call with an equal key, so
            // callers must not modify it.
            bindingsByForm.put(key, fieldBindings);
        }
        return fieldBindings;
    }

    /**
     * Unlike the binding lookups, values are gathered fresh on every call, and extensions
     * returning null are skipped.
     */
    public List<Value> getValues(SchemaVersion schemaVersion)
    {
        List<Value> values = new ArrayList<Value>();
        for (Extension extension : extensions)
        {
            Collection<? extends Value> theseValues = extension.getValues(schemaVersion);
            if (theseValues != null)
            {
                values.addAll(theseValues);
            }
        }
        return values;
    }

    public SchemaVersion getHighestVersion()
    {
        return highestVersion;
    }

    private void initializeExtensions() throws ExtensionDefinitionException
	{
		for (Extension extension : extensions)
		{
			// Each extension needs the extended type during init, where it is the parent for type
			// resolution unless a field wrapper type is set.
			extension.setExtendedType(extendedType);
			extension.init();
		}
	}

    /**
     * Map key pairing a schema version with a payload form; form must be non-null because hashCode
     * calls it directly, while a null version is allowed and hashes to 0.
     */
    private class VersionFormKey
    {
        private final SchemaVersion version;
        private final PayloadForm form;

        public VersionFormKey(SchemaVersion version, PayloadForm form)
        {
            this.version = version;
            this.form = form;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            VersionFormKey that = (VersionFormKey) o;

            // Forms are compared by identity, not by equals.
            if (form != that.form) return false;
            if (version != null ? !version.equals(that.version) : that.version != null) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = version != null ? version.hashCode() : 0;
            result = 31 * result + form.hashCode();
            return result;
        }
    }

    /**
     * Map key for single-binding lookups; both parts must be non-null because equals and hashCode
     * use them without checks.
     */
    private class QNameKey
    {
        private final QName qName;
        private final VersionFormKey versionFormKey;

        public QNameKey(QName qName, VersionFormKey versionFormKey)
        {
            this.qName = qName;
            this.versionFormKey = versionFormKey;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            QNameKey qNameKey = (QNameKey) o;

            if (!qName.equals(qNameKey.qName)) return false;
            if (!versionFormKey.equals(qNameKey.versionFormKey)) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = qName.hashCode();
            result = 31 * result + versionFormKey.hashCode();
            return result;
        }
    }
}
