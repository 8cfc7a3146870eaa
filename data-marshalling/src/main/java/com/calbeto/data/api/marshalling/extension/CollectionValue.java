/*
 * Describes a collection-valued extension field whose naming and namespace data all come from one
 * element value. Every name, override-name and namespace getter or setter forwards to
 * elementValue, so the collection is known by its element's qualified name. accept hands the
 * instance to ExtensionVisitor.visit(CollectionValue). equals, hashCode and clone add elementType
 * and elementValue to what AbstractValue already compares and copies.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;

public class CollectionValue<N extends NamedValue> extends AbstractValue
{
    private String elementType;
    /**
     * Must be set before any name, namespace or clone call, since those all dereference it without
     * a null check; it also receives every name written through this object.
     */
    private N elementValue;

    public String getElementType()
    {
        return elementType;
    }

    public void setElementType(String elementType)
    {
        this.elementType = elementType;
    }

    public N getElementValue()
    {
        return elementValue;
    }

    public void setElementValue(N elementValue)
    {
        this.elementValue = elementValue;
    }

    public String getName()
    {
        return elementValue.getName();
    }

    public String getName(PayloadForm form)
    {
        return elementValue.getName(form);
    }

    public String getActualName()
    {
        return elementValue.getActualName();
    }

    public String getActualName(PayloadForm form)
    {
        return elementValue.getActualName(form);
    }

    public OverridableName getOverridableName()
    {
        return elementValue.getOverridableName();
    }

    public OverridableName getOverridableName(PayloadForm form)
    {
        return elementValue.getOverridableName(form);
    }

    public String getNamespacePrefix()
    {
        return elementValue.getNamespacePrefix();
    }

    public String getNamespacePrefix(PayloadForm form)
    {
        return elementValue.getNamespacePrefix(form);
    }

    public String getNamespaceUri()
    {
        return elementValue.getNamespaceUri();
    }

    public String getNamespaceUri(PayloadForm form)
    {
        return elementValue.getNamespaceUri(form);
    }

    /**
     * Matching is decided entirely by the element, so a collection is found under the element's
     * namespace URI and name for the given form.
     */
    public boolean isForQualifiedName(String namespaceUri, String elementName, PayloadForm form)
    {
        return elementValue.isForQualifiedName(namespaceUri, elementName, form);
    }

    public void accept(ExtensionVisitor visitor) throws ExtensionDefinitionException
    {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Checked first so that the state held by AbstractValue takes part in equality alongside
        // the two fields below; null fields on both sides count as equal.
        if (!super.equals(o)) return false;

        CollectionValue collectionValue = (CollectionValue) o;

        if (elementType != null ? !elementType.equals(collectionValue.elementType) : collectionValue.elementType != null) return false;
        if (elementValue != null ? !elementValue.equals(collectionValue.elementValue) : collectionValue.elementValue != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Starts from the superclass hash so that objects equal under equals, which also consults
        // super.equals, get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (elementType != null ? elementType.hashCode() : 0);
        result = 31 * result + (elementValue != null ? elementValue.hashCode() : 0);
        return result;
    }

    @Override
	public Object clone() throws CloneNotSupportedException
	{
		CollectionValue clonedObject = (CollectionValue) super.clone(); 
		// super.clone copies fields by reference, so the element is cloned again here; otherwise
		// the copy's name and namespace setters would change the original's element. The cast is
		// needed because clone returns Object.
		clonedObject.setElementValue((NamedValue)elementValue.clone());
		return clonedObject; 
	}

    /**
     * This setter and the override-name and namespace setters below write into the element, not
     * into this object, so the collection's name always changes together with its element's.
     */
    @Override
    public void setName(String name)
    {
        elementValue.setName(name);
    }

    @Override
    public void setOverrideName(String overrideName, PayloadForm form)
    {
        elementValue.setOverrideName(overrideName, form);
    }

    @Override
    public void setNamespaceUri(String namespaceUri)
    {
        elementValue.setNamespaceUri(namespaceUri);
    }

    @Override
    public void setNamespacePrefix(String namespacePrefix)
    {
        elementValue.setNamespacePrefix(namespacePrefix);
    }
}
