package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.namespace.Namespace;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The namespace collector traverses an extension accumulating all defined namespace prefix/namespace
 * URI pairs that describe the elements, attributes and JSON entities that could be exposed by a
 * definition.  The default constructor will collect all defined namespaces and the overloaded
 * constructor will only collect namespaces for a specified form.
 */
public class NamespaceCollector implements ExtensionVisitor {
    private Set<Namespace> namespaces;
    /**
     * Null means every form's namespace is collected. Otherwise only forms of this type are
     * collected.
     */
    private PayloadForm form;

    /**
     * Default constructor that causes all defined namespaces to be collected
     */
    public NamespaceCollector() {
        namespaces = new HashSet<Namespace>();
    }

    /**
     * Constructor that collects the namespaces for a specific form
     */
    public NamespaceCollector(PayloadForm form) {
        namespaces = new HashSet<Namespace>();
        this.form = form;
    }

    public Set<Namespace> getNamespaces() {

        // This is the live set, so it grows with each further visit.
        return namespaces;
    }

    public void visit(Extension extension) throws ExtensionDefinitionException {
        addNamespace(extension.getNamespacePrefix(), extension.getNamespaceUri());

        List<Value> values = extension.getValues();
        if (values != null) {
            for (Value value : values) {
                value.accept(this);
            }
        }
    }

    public void visit(SimpleValue value) throws ExtensionDefinitionException {
        addNamespace(value.getNamespacePrefix(), value.getNamespaceUri());

        Collection<Form> forms = value.getForms();
        if (forms != null) {
            for (Form form : forms) {
                form.accept(this);
            }
        }
    }

    /**
     * An enum value is collected like a simple value, together with its forms.
     */
    public void visit(EnumValue value) throws ExtensionDefinitionException {
        visit((SimpleValue) value);
    }

    public void visit(StructureValue value) throws ExtensionDefinitionException {
        // The structure's own namespace and its forms, then its children.
        visit((SimpleValue) value);

        List<Value> childValues = value.getChildValues();
        if (childValues != null) {
            for (Value childValue : childValues) {
                childValue.accept(this);
            }
        }
    }

    /**
     * Collection and map wrappers carry no namespace of their own; only the wrapped value
     * contributes one.
     */
    public void visit(CollectionValue value) throws ExtensionDefinitionException {
        if (value.getElementValue() != null) {
            value.getElementValue().accept(this);
        }
    }

    public void visit(MapValue value) throws ExtensionDefinitionException {
        if (value.getMapValue() != null) {
            value.getMapValue().accept(this);
        }
    }

    @Override
    public void visit(ValueGroup group) throws ExtensionDefinitionException {
        addNamespace(group.getNamespacePrefix(), group.getNamespaceUri());

        List<Value> values = group.getValues();
        if (values != null) {
            for (Value value : values) {
                value.accept(this);
            }
        }
    }

    public void visit(Form form) throws ExtensionDefinitionException {

        // A form-type filter applies only to forms. Namespaces of values, groups and the extension
        // are always added.
        if ((this.form == null) ||
                (this.form == form.getType())) {

            addNamespace(form.getNamespacePrefix(), form.getNamespaceUri());
        }
    }

    private void addNamespace(String prefix, String uri) {

        // Pairs with a null or empty prefix or uri are skipped. This includes the ATOM default
        // namespace, which is normalized to an empty prefix, and JSON forms, which are normalized
        // to null.
        if ((prefix != null) &&
                !prefix.equals("") &&
                (uri != null) &&
                !uri.equals("")) {

            namespaces.add(new Namespace(prefix, uri));
        }
    }
}
