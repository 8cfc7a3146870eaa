/*
 * Holds one set of extension values for an extended type and turns them into field bindings for a
 * given schema version and payload form. setValues flattens value groups into a
 * ValueSchemaRegistry and records the highest schema version seen. init then runs a
 * TypeResolverVisitor over each registered value and a NamespaceNormalizer over the extension, so
 * it must come after setValues because both read the registry. Lookups ask the registry for values
 * matching a version, form and qualified name, and createFieldBinding builds each binding with the
 * form's FieldBindingFactory, wrapping it when a field wrapper type is configured.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.binding.ComposedFieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.factory.FieldBindingFactory;
import com.calbeto.data.api.marshalling.namespace.Namespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Extension
{
	/**
	 * Set by ExtensionGroup before init; used as the parent type for type resolution only when no
	 * field wrapper type is given.
	 */
	private Class extendedType;

	/**
	 * When set, values are resolved against this type instead of extendedType, and every binding
	 * is wrapped in a ComposedFieldBinding that reaches the value through fieldWrapperField.
	 */
	private Class fieldWrapperType;
	private String fieldWrapperField;

    private String namespaceUri;
    private String namespacePrefix;

	private ValueSchemaRegistry valueRegistry;
    /**
     * Starts at 0.0.0 and is only ever raised by setValues, never lowered.
     */
    private SchemaVersion highestVersion = new SchemaVersion(0, 0, 0);

	void init() throws ExtensionDefinitionException
	{
		// Reads valueRegistry directly, so setValues must have run first or this throws
		// NullPointerException.
		resolveFieldTypes();
        updateNamespaces();
	}

    private void updateNamespaces() throws ExtensionDefinitionException
    {
        accept(new NamespaceNormalizer());
    }

    private void resolveFieldTypes() throws ExtensionDefinitionException
	{
		// With fieldWrapperType set, values are resolved against the wrapper class; with it null,
		// against the extended type itself.
		Class directParent = fieldWrapperType != null ? fieldWrapperType : extendedType; 
		TypeResolverVisitor typeResolver = new TypeResolverVisitor(directParent);
		for (Value value : valueRegistry.getValues())
		{
			value.accept(typeResolver);
		}
	}

    public Class getExtendedType()
	{
		return extendedType;
	}

	public void setExtendedType(Class extendedType)
	{
		this.extendedType = extendedType;
	}

	public Class getFieldWrapperType()
	{
		return fieldWrapperType;
	}

	public void setFieldWrapperType(Class fieldWrapperType)
	{
		this.fieldWrapperType = fieldWrapperType;
	}

	public String getFieldWrapperField()
	{
		return fieldWrapperField;
	}

	public void setFieldWrapperField(String fieldWrapperField)
	{
		this.fieldWrapperField = fieldWrapperField;
	}

    public String getNamespaceUri()
    {
        return namespaceUri;
    }

    public void setNamespaceUri(String namespaceUri)
    {
        this.namespaceUri = namespaceUri;
    }

    public String getNamespacePrefix()
    {
        return namespacePrefix;
    }

    public void setNamespacePrefix(String namespacePrefix)
    {
        this.namespacePrefix = namespacePrefix;
    }

    public List<Value> getValues()
    {
        // Returns null rather than an empty list until setValues has built the registry.
        return valueRegistry != null ? valueRegistry.getValues() : null;
    }

    public SchemaVersion getHighestVersion()
    {
        return highestVersion;
    }

    public void setValues(List<Value> values)
    {
        // Example: given a plain value A and a group G holding B and C, the registry receives A,
        // B, C in that order and G itself is dropped, while the schemas of A, G, B and C are all
        // compared when raising highestVersion.
        List<Value> totalValues = new ArrayList<Value>();
        for (Value value : values)
        {
            SchemaVersion version = value.getSchema();
            // A value without a schema leaves highestVersion untouched.
            if (version != null && version.compareTo(highestVersion) > 0)
            {
                highestVersion = version;
            }
            // value groups are flattened into their member values
            if (value instanceof ValueGroup)
            {
                ValueGroup group = (ValueGroup) value;
                totalValues.addAll(group.getValues());
                for(Value subValue : group.getValues())
                {
                    version = subValue.getSchema();
                    if (version != null && version.compareTo(highestVersion) > 0)
                    {
                        highestVersion = version;
                    }
                }
            }
            else
            {
                totalValues.add(value);
            }

        }
        // Replaces any previous registry, but highestVersion keeps whatever maximum earlier calls
        // reached.
        this.valueRegistry = new ValueSchemaRegistry(totalValues);
    }

    public void accept(ExtensionVisitor visitor) throws ExtensionDefinitionException
    {
        visitor.visit(this);
    }

    public List<Namespace> getNamespaces()
    {
        NamespaceCollector namespaceCollector = new NamespaceCollector();
        // The checked exception is rethrown unchecked so callers of this getter need not declare
        // it.
        try
        {
            accept(namespaceCollector);
        }
        catch (ExtensionDefinitionException shouldNotHappen)
        {
            throw new RuntimeException(shouldNotHappen);
        }
        // Copied so callers can modify the returned list without touching the collector.
        return new ArrayList<Namespace>(namespaceCollector.getNamespaces());
    }

    public List<Namespace> getNamespaces(PayloadForm form)
    {
        NamespaceCollector namespaceCollector = new NamespaceCollector(form);
        try
        {
            accept(namespaceCollector);
        }
        catch (ExtensionDefinitionException shouldNotHappen)
        {
            throw new RuntimeException(shouldNotHappen);
        }
        return new ArrayList<Namespace>(namespaceCollector.getNamespaces());
    }

    public FieldBinding getFieldBinding(String namespaceUri, String elementName, SchemaVersion schemaVersion, PayloadForm form) throws ExtensionDefinitionException
    {
        Value relevantValue = valueRegistry.getValue(namespaceUri, elementName, schemaVersion, form);
        // Null when no value matches the qualified name, version and form, which lets
        // ExtensionGroup move on to its next extension.
        return relevantValue != null ? createFieldBinding(relevantValue, schemaVersion, form) : null;
    }

	public List<FieldBinding> getFieldBindings(SchemaVersion schemaVersion, PayloadForm form) throws ExtensionDefinitionException
	{
		List<FieldBinding> fieldBindings = new ArrayList<FieldBinding>();
		List<Value> relevantValues = valueRegistry.getValues(schemaVersion);
        // An empty list, not null, is returned when the registry has nothing for this version.
        if (relevantValues == null)
        {
            return fieldBindings;
        }
        for (Value value : relevantValues)
		{
			fieldBindings.add(createFieldBinding(value, schemaVersion, form));			
		}
		return fieldBindings;
	}

    public Collection<? extends Value> getValues(SchemaVersion schemaVersion)
    {
        return valueRegistry.getValues(schemaVersion);
    }

    private FieldBinding createFieldBinding(Value value, SchemaVersion schemaVersion, PayloadForm form) throws ExtensionDefinitionException
    {
        // The factory is chosen per payload form, so the same value can yield different bindings
        // for different forms.
        FieldBinding binding = FieldBindingFactory.getInstance(form).createBinding(value, schemaVersion);
        if (fieldWrapperType != null)
        {
            // The plain binding becomes the inner part of the composed one, and only the composed
            // binding is returned.
            binding = new ComposedFieldBinding(fieldWrapperType, fieldWrapperField, binding);
        }
        return binding;
    }
}
