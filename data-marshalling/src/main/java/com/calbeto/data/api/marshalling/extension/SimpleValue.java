/*
 * Holds a named value plus per-payload-form settings, kept in a map keyed by each form's type. The
 * per-form getters look up the form for the requested type and let it override what NamedValue
 * returns: the name only when the form carries an override name, but the namespace prefix and URI
 * whenever a form exists, even if its fields are null. Converters, handlers and bindings are
 * created anew on each call from the form's classes, with null when no form exists for the type.
 * setOverrideName creates a form on demand.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Captures name, data type and format for an element or attribute that is part of an extension field.
 */
public class SimpleValue extends NamedValue {
    /**
     * Null until setForms or setOverrideName runs; the getters treat null as having no forms.
     */
    private Map<PayloadForm, Form> formMap;

    public Collection<Form> getForms() {
        return (formMap != null) ?
                formMap.values() :
                null;
    }

    /**
     * Replaces any existing forms; forms sharing a type collapse to the last one given.
     */
    public void setForms(Collection<Form> forms) {
        formMap = new HashMap<PayloadForm, Form>();

        for(Form form : forms) {
            formMap.put(form.getType(), form);
        }
    }

    public Form getForm(PayloadForm formName) {
        return (formMap != null) ?
                formMap.get(formName) :
                null;
    }

    public Converter getConverter(PayloadForm formName) throws ExtensionDefinitionException {
        Form form = getForm(formName);
        return (form != null) ? form.createConverter() : null;
    }

    public FieldHandler getFieldHandler(PayloadForm formName) throws ExtensionDefinitionException {
        Form form = getForm(formName);
        return (form != null) ? form.createHandler() : null;
    }


    public FieldBinding getFieldBinding(PayloadForm formName) throws ExtensionDefinitionException {
        Form form = getForm(formName);
        return (form != null) ? form.createBinding() : null;
    }

    /**
     * Defaults to Element when no form exists for the type; a present form supplies its own style.
     */
    public Style getStyle(PayloadForm formName) {
        Style style = Style.Element;

        Form form = getForm(formName);
        if (form != null) {
            style = form.getStyle();
        }

        return style;
    }


    @Override
    public String getName(PayloadForm formName) {
        String name = super.getName(formName);

        Form form = getForm(formName);
        if ((form != null) &&
                (form.getName() != null)) {
            name = form.getName();
        }

        return name;
    }

    /**
     * form.getName() is the override name; when present, the actual name comes from the same
     * OverridableName, otherwise from NamedValue.
     */
    public String getActualName(PayloadForm formName) {
        String name = super.getActualName(formName);

        Form form = getForm(formName);
        if ((form != null) &&
                (form.getName() != null)) {
            name = form.getOverridableName().getActualName();
        }

        return name;
    }

    @Override
    public OverridableName getOverridableName(PayloadForm formName) {
        OverridableName name = super.getOverridableName(formName);

        Form form = getForm(formName);
        if ((form != null) &&
                (form.getName() != null)) {
            name = form.getOverridableName();
        }

        return name;
    }

    @Override
    public void setOverrideName(String overrideName, PayloadForm formName) {
        Form form = getForm(formName);

        // The new form is seeded with the namespace and name as resolved now, before it goes into
        // the map; after the put, getNamespaceUri(formName) and getNamespacePrefix(formName) would
        // return the new form's null fields instead.
        if (form == null) {
            form = new Form();
            form.setNamespacePrefix(getNamespacePrefix(formName));
            form.setNamespaceUri(getNamespaceUri(formName));
            form.setName(getName(formName));
            if (formMap == null) {
                formMap = new HashMap<PayloadForm, Form>();
            }
            formMap.put(formName, form);
        } else if (form.getName() == null) {
            form.setName(getName(formName));
        }


        form.setOverrideName(overrideName);
    }


    @Override
    public String getNamespaceUri(PayloadForm formName) {
        // Unlike getName, a present form wins even when its URI is null, as after JSON
        // normalization.
        String uri = super.getNamespaceUri(formName);
        Form form = getForm(formName);
        if (form != null) {
            uri = form.getNamespaceUri();
        }

        return uri;
    }

    @Override
    public String getNamespacePrefix(PayloadForm formName) {
        String prefix = super.getNamespacePrefix(formName);
        Form form = getForm(formName);
        if (form != null) {
            prefix = form.getNamespacePrefix();
        }

        return prefix;
    }

    public void accept(ExtensionVisitor visitor) throws ExtensionDefinitionException {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        SimpleValue that = (SimpleValue) o;

        // Equal forms stored under the same types compare equal regardless of the order they were
        // added, since HashMap equality ignores order.
        return formMap != null ? formMap.equals(that.formMap) : that.formMap == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (formMap != null ? formMap.hashCode() : 0);
        return result;
    }

    /**
     * Forms are cloned one by one, so normalizing or renaming a clone's forms leaves the
     * original's forms unchanged.
     */
    public Object clone() throws CloneNotSupportedException {
        SimpleValue clonedObject = (SimpleValue) super.clone();

        if (formMap != null) {
            Map<PayloadForm, Form> clonedForms = new HashMap<PayloadForm, Form>();

            for(Map.Entry<PayloadForm, Form> formEntry : formMap.entrySet()) {
                clonedForms.put(formEntry.getKey(), (Form) formEntry.getValue().clone());
            }

            clonedObject.formMap = clonedForms;
        }

        return clonedObject;
    }
}
