package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;

/**
 * A value with a name and namespace of its own. The form-specific getters fall back to the
 * value's own name and namespace; subclasses with per-form settings override them.
 */
public abstract class NamedValue extends AbstractValue {
    private OverridableName name;
    private String namespaceUri;
    private String namespacePrefix;

    /**
     * The name written on the wire; null until a name is set.
     */
    public String getName() {
        return (name != null) ? name.getOverrideName() : null;
    }

    public String getName(PayloadForm form) {
        return getName();
    }

    public String getActualName() {
        return (name != null) ? name.getActualName() : null;
    }

    public String getActualName(PayloadForm form) {
        return getActualName();
    }

    public OverridableName getOverridableName() {
        return name;
    }

    public OverridableName getOverridableName(PayloadForm form) {
        return getOverridableName();
    }

    public void setName(String name) {
        this.name = new OverridableName(name);
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    public String getNamespaceUri(PayloadForm form) {
        return getNamespaceUri();
    }

    public void setNamespaceUri(String namespaceUri) {
        this.namespaceUri = namespaceUri;
    }

    public String getNamespacePrefix() {
        return namespacePrefix;
    }

    public String getNamespacePrefix(PayloadForm form) {
        return getNamespacePrefix();
    }

    public void setNamespacePrefix(String namespacePrefix) {
        this.namespacePrefix = namespacePrefix;
    }

    /**
     * Matches the name and namespace written in the given form. A null and an empty namespace count
     * as the same, since JSON members and RSS elements without a namespace are reported either way.
     */
    public boolean isForQualifiedName(String namespaceUri, String elementName, PayloadForm form) {
        String ownUri = getNamespaceUri(form);
        String ownNormalized = (ownUri != null) ? ownUri : "";
        String givenNormalized = (namespaceUri != null) ? namespaceUri : "";

        return ownNormalized.equals(givenNormalized) &&
                (elementName != null) &&
                elementName.equals(getName(form));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        NamedValue that = (NamedValue) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (namespaceUri != null ? !namespaceUri.equals(that.namespaceUri) : that.namespaceUri != null) return false;
        if (namespacePrefix != null ? !namespacePrefix.equals(that.namespacePrefix) : that.namespacePrefix != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (namespaceUri != null ? namespaceUri.hashCode() : 0);
        result = 31 * result + (namespacePrefix != null ? namespacePrefix.hashCode() : 0);
        return result;
    }

    /**
     * The name object is copied, so renaming the clone leaves the original unchanged.
     */
    public Object clone() throws CloneNotSupportedException {
        NamedValue clonedObject = (NamedValue) super.clone();

        if (name != null) {
            clonedObject.name = (OverridableName) name.clone();
        }

        return clonedObject;
    }
}
