package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

/**
 * Settings for one payload form of a value. At most one of converter, handler and binding may be
 * set, and each setter enforces this. Clones get their own name object.
 */
public class Form implements Cloneable {
    private PayloadForm type;
    private Class<? extends Converter> converter;
    private Class<? extends FieldHandler> handler;
    private Class<? extends FieldBinding> binding;
    private Style style = Style.Element;

    // The name object allows for override and actual name values to be set for this form.
    private OverridableName name;

    private String namespaceUri;
    private String namespacePrefix;

    public Form() {
    }

    /**
     * The form type, designating the manner in which to marshal values marked with this form.
     */
    public PayloadForm getType() {
        return type;
    }

    /**
     * The form type, designating the manner in which to marshal values marked with this form.
     */
    public void setType(PayloadForm type) {
        this.type = type;
    }

    /**
     * The converter to use for this specific form.  If this property is set, only this
     * converter will be used for a marshaling operation.
     */
    public Class<? extends Converter> getConverter() {
        return converter;
    }

    /**
     * The converter to use for this specific form.  If this property is set, only this
     * converter will be used for a marshaling operation.
     */
    public void setConverter(Class<? extends Converter> converter) {
        // Rejects the call if another of the three is already set, even when the new value is
        // null. Setting the same kind again replaces the earlier class.
        if ((handler != null) || (binding != null)) {
            throwIllegalStateException();
        }
        this.converter = converter;
    }

    /**
     * The field handler to use for this specific form.  If this property is set, only this
     * handler will be used for a marshaling operation.
     */
    public Class<? extends FieldHandler> getHandler() {
        return handler;
    }

    /**
     * The field handler to use for this specific form.  If this property is set, only this
     * handler will be used for a marshaling operation.
     */
    public void setHandler(Class<? extends FieldHandler> handler) {
        if ((converter != null) || (binding != null)) {
            throwIllegalStateException();
        }
        this.handler = handler;
    }

    /**
     * The field binding defined for this form, if any
     */
    public Class<? extends FieldBinding> getBinding() {
        return binding;
    }

    /**
     * Sets a field binding to use when marshaling field values that match this form
     */
    public void setBinding(Class<? extends FieldBinding> binding) {
        if ((converter != null) || (handler != null)) {
            throwIllegalStateException();
        }
        this.binding = binding;
    }

    /**
     * The style to use when marshaling multi-valued fields.
     */
    public Style getStyle() {
        return style;
    }

    /**
     * The style to use for marshaling multi-valued fields.  This property is ignored for
     * single-valued fields
     */
    public void setStyle(Style style) {
        this.style = style;
    }

    /**
     * The override name for this form.
     */
    public String getName() {
        // Null when no name has ever been set, not an empty string.
        return (name != null) ? name.getOverrideName() : null;
    }

    /**
     * The object used for capturing this and the actual name for this form.
     */
    public OverridableName getOverridableName() {
        return name;
    }

    /**
     * The actual name for this form.
     */
    public String getActualName() {
        return (name != null) ? name.getActualName() : null;
    }

    /**
     * Sets both the override and the actual name for this form to this value.
     */
    public void setName(String name) {
        // Replaces the whole name object, so any earlier override is discarded.
        this.name = new OverridableName(name);
    }

    /**
     * Sets the override name for this form.
     */
    public void setOverrideName(String overrideName) {
        // With no name yet, the override also becomes the actual name. For example,
        // setOverrideName("x") on a fresh form gives "x" for both names.
        if (name == null) {
            name = new OverridableName(overrideName);
        }
        name.setOverrideName(overrideName);
    }

    /**
     * The namespace to use when marshaling values for this form
     */
    public String getNamespaceUri() {
        return namespaceUri;
    }

    /**
     * The namespace to use when marshaling values for this form
     */
    public void setNamespaceUri(String namespaceUri) {
        this.namespaceUri = namespaceUri;
    }

    /**
     * The namespace prefix to use for marshaling this value in this field
     */
    public String getNamespacePrefix() {
        return namespacePrefix;
    }

    /**
     * The namespace prefix to use for marshaling this value in this field
     */
    public void setNamespacePrefix(String namespacePrefix) {
        this.namespacePrefix = namespacePrefix;
    }

    /**
     * Create a FieldHandler instance
     */
    public FieldHandler createHandler() throws ExtensionDefinitionException {

        try {
            // Builds a new instance on every call, which needs an accessible no-arg constructor.
            // Any failure is wrapped in ExtensionDefinitionException. Returns null when no handler
            // class is set.
            return (handler != null) ? handler.newInstance() : null;
        } catch (Exception badHandler) {
            throw new ExtensionDefinitionException("Error creating handler of type: " + handler, badHandler);
        }
    }

    /**
     * Create a FieldBinding instance
     */
    public FieldBinding createBinding() throws ExtensionDefinitionException {

        try {
            return (binding != null) ? binding.newInstance() : null;
        } catch (Exception badBinding) {
            throw new ExtensionDefinitionException("Error creating binding of type: " + binding, badBinding);
        }
    }


    /**
     * Create an Converter instance
     */
    public Converter createConverter() throws ExtensionDefinitionException {

        try {
            return (converter != null) ? converter.newInstance() : null;
        } catch (Exception badConverter) {
            throw new ExtensionDefinitionException("Error creating converter of type: " + converter, badConverter);
        }
    }

    public void accept(ExtensionVisitor visitor) throws ExtensionDefinitionException {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Form form = (Form) o;

        // Compares every field that hashCode uses, so equal forms always hash alike.
        if (binding != null ? !binding.equals(form.binding) : form.binding != null) return false;
        if (converter != null ? !converter.equals(form.converter) : form.converter != null) return false;
        if (handler != null ? !handler.equals(form.handler) : form.handler != null) return false;
        if (type != form.type) return false;
        if (name != null ? !name.equals(form.name) : form.name != null) return false;
        if (namespaceUri != null ? !namespaceUri.equals(form.namespaceUri) : form.namespaceUri != null) return false;
        if (namespacePrefix != null ? !namespacePrefix.equals(form.namespacePrefix) : form.namespacePrefix != null)
            return false;
        if (style != form.style) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (converter != null ? converter.hashCode() : 0);
        result = 31 * result + (handler != null ? handler.hashCode() : 0);
        result = 31 * result + (binding != null ? binding.hashCode() : 0);
        result = 31 * result + (style != null ? style.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (namespaceUri != null ? namespaceUri.hashCode() : 0);
        result = 31 * result + (namespacePrefix != null ? namespacePrefix.hashCode() : 0);
        return result;
    }

    public Object clone() throws CloneNotSupportedException {
        // The shallow copy shares the class references, enums and strings. Only the mutable name
        // is copied, so setOverrideName on the clone leaves the original unchanged.
        Form clonedObject = (Form) super.clone();

        if (name != null) {
            clonedObject.name = (OverridableName) name.clone();
        }

        return clonedObject;
    }

    /**
     * Always throws. It returns normally never, so the setters stop before assigning.
     */
    private void throwIllegalStateException() {
        throw new IllegalStateException("Only one of converter, handler or binding may be set");
    }
}
