/*
 * Fills in missing namespace prefixes and URIs across an extension tree by walking it as a visitor
 * while keeping a stack of enclosing namespaces. Extensions, simple, enum and structure values and
 * value groups push their namespace on entry and pop it on exit, so the stack top is the nearest
 * enclosing declared namespace. Collection and map values open no scope and only forward to the
 * value they wrap. A value or form with neither prefix nor URI copies both from the stack top, and
 * one with only one of the two is rejected with an ExtensionDefinitionException; values and forms
 * are changed in place.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.namespace.Namespace;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;

import java.util.Collection;
import java.util.List;
import java.util.Stack;

/**
 * Normalizes namespace prefix and uri values by traversing an extension and filling in any missing
 * prefix and uri values using the values set in a parent scope.  Assumes that a top level default
 * uri has been set if any missing values must be retrieved from parent scopes.
 *
 */
public class NamespaceNormalizer implements ExtensionVisitor {
    /**
     * Scopes opened by the visit methods, innermost on top; pushNamespace throws instead of
     * storing an entry with only one of prefix and URI.
     */
    private Stack<Namespace> namespaceContext;

    public NamespaceNormalizer() {
        namespaceContext = new Stack<Namespace>();
    }

    public void visit(Extension extension) throws ExtensionDefinitionException {
        // An extension with neither prefix nor URI pushes nothing, leaving a fresh stack empty, so
        // its top-level values must then declare their own namespace or fail.
        pushNamespace(extension.getNamespacePrefix(), extension.getNamespaceUri());

        List<Value> values = extension.getValues();
        if (values != null) {
            for (Value value : values) {
                value.accept(this);
            }
        }

        popNamespace();
    }

    public void visit(SimpleValue value) throws ExtensionDefinitionException {
        // Filling the value first means the push below receives both prefix and URI, so the pop at
        // the end removes this value's own entry rather than the parent's.
        updateNamespace(value);
        pushNamespace(value.getNamespacePrefix(), value.getNamespaceUri());

        Collection<Form> forms = value.getForms();
        if (forms != null) {
            for (Form form : forms) {
                // Forms are visited while this value's namespace is on top, so a form without its
                // own namespace inherits the value's rather than the extension's.
                form.accept(this);
            }
        }

        popNamespace();
    }

    public void visit(EnumValue value) throws ExtensionDefinitionException {
        visit((SimpleValue) value);
    }

    public void visit(StructureValue value) throws ExtensionDefinitionException {
        updateNamespace(value);
        pushNamespace(value.getNamespacePrefix(), value.getNamespaceUri());

        Collection<Form> forms = value.getForms();
        if (forms != null) {
            for (Form form : forms) {
                form.accept(this);
            }
        }

        // Children are visited inside the structure's scope, after its forms, so they default to
        // the structure's namespace.
        List<Value> childValues = value.getChildValues();
        if (childValues != null) {
            for (Value childValue : childValues) {
                childValue.accept(this);
            }
        }

        popNamespace();
    }

    public void visit(CollectionValue value) throws ExtensionDefinitionException {
        // No update or push here: the wrapped element value is visited with the enclosing scope
        // still on top.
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
        updateNamespace(group);
        pushNamespace(group.getNamespacePrefix(), group.getNamespaceUri());

        List<Value> values = group.getValues();
        if (values != null) {
            for (Value value : values) {
                value.accept(this);
            }
        }

        popNamespace();
    }

    public void visit(Form form) throws ExtensionDefinitionException {
        updateNamespace(form);
    }

    private void popNamespace() {
        // Guarded so that a pop after an extension that pushed nothing does not throw
        // EmptyStackException.
        if (!namespaceContext.isEmpty()) {
            namespaceContext.pop();
        }
    }

    /**
     * Accepts a pair only when both parts are set or both are null; null/null pushes nothing, and
     * a half-defined pair throws, e.g. a null prefix with a URI set gives "No prefix defined for
     * uri: ...".
     */
    private void pushNamespace(String namespacePrefix, String namespaceUri) throws ExtensionDefinitionException {
        if (namespacePrefix == null) {
            if (namespaceUri != null) {
                throw new ExtensionDefinitionException("No prefix defined for uri: "
                        + namespaceUri);
            }

            /* Push nothing */
            return;
        }

        if (namespaceUri == null) {
            throw new ExtensionDefinitionException("No uri defined for prefix: "
                    + namespacePrefix);
        }

        namespaceContext.push(new Namespace(namespacePrefix, namespaceUri));
    }

    private void updateNamespace(Form form) throws ExtensionDefinitionException {
        String namespaceUri = form.getNamespaceUri();
        String namespacePrefix = form.getNamespacePrefix();

        // A URI set to the empty string marks the form as un-namespaced; the result depends on the
        // form type, and types other than the three below keep their values exactly as set.
        if ((namespaceUri != null) &&
                (namespaceUri.length() == 0)) {


            // If the namespace uri has been explicitly set to blank, then this form is unnamespaced
            // and as such the uri and prefix are set accordingly
            switch (form.getType()) {


                // All elements in the atom and rss feeds are namespaced so set the prefixes accordingly
                case ATOM:
                    // For ATOM the blank URI is replaced with the Atom namespace and the prefix
                    // becomes empty.
                    form.setNamespaceUri(NamespaceConstants.ATOM_URI);
                    form.setNamespacePrefix("");
                    break;
                case JSON:
                    // JSON clears both to null, so the owning SimpleValue's getNamespaceUri(JSON)
                    // then returns null rather than the value's own URI.
                    form.setNamespaceUri(null);
                    form.setNamespacePrefix(null);
                    break;
                case RSS:
                    // RSS keeps the empty URI and gets an empty prefix.
                    form.setNamespacePrefix("");
                    break;
            }
        } else if ((namespaceUri == null) &&
                (namespacePrefix == null)) {


            // Neither part set: inherit from the innermost scope, which during a form visit is the
            // owning value's.
            String currentPrefix = getCurrentNamespacePrefix();
            if (currentPrefix == null) {
                String message =
                        String.format("No namespace prefix defined for value with form: %s", form.getType());

                throw new ExtensionDefinitionException(message);
            }

            form.setNamespacePrefix(currentPrefix);

            String currentUri = getCurrentNamespaceUri();
            if (currentUri == null) {
                String message =
                        String.format("No namespace URI defined for value with form: %s", form.getType());

                throw new ExtensionDefinitionException(message);
            }

            form.setNamespaceUri(currentUri);
        } else {
            // Reached when the URI is non-blank or only the prefix is set; both must be present,
            // e.g. prefix "ex" with no URI throws "No uri defined for prefix: ex".
            if (form.getNamespacePrefix() == null) {
                throw new ExtensionDefinitionException("No prefix defined for uri: "
                        + form.getNamespaceUri());
            }

            if (form.getNamespaceUri() == null) {
                throw new ExtensionDefinitionException("No uri defined for prefix: "
                        + form.getNamespacePrefix());
            }
        }
    }

    /**
     * Same inheritance and validation as for forms, minus the blank-URI case, applied to the
     * value's own prefix and URI rather than any per-form ones.
     */
    private void updateNamespace(NamedValue value) throws ExtensionDefinitionException {
        if ((value.getNamespacePrefix() == null) &&
                (value.getNamespaceUri() == null)) {
            String currentPrefix = getCurrentNamespacePrefix();
            if (currentPrefix == null) {

                String message =
                        String.format("No namespace prefix defined for value with field: %s, name: %s",
                                value.getField(),
                                value.getName());

                throw new ExtensionDefinitionException(message);
            }

            value.setNamespacePrefix(currentPrefix);

            String currentUri = getCurrentNamespaceUri();
            if (currentUri == null) {

                String message =
                        String.format("No namespace uri defined for value with field: %s, name: %s",
                                value.getField(),
                                value.getName());

                throw new ExtensionDefinitionException(message);
            }

            value.setNamespaceUri(currentUri);
        } else {
            if (value.getNamespacePrefix() == null) {
                throw new ExtensionDefinitionException("No prefix defined for uri: "
                        + value.getNamespaceUri());
            }

            if (value.getNamespaceUri() == null) {
                throw new ExtensionDefinitionException("No uri defined for prefix: "
                        + value.getNamespacePrefix());
            }
        }
    }

    /**
     * Null when no scope is open, which the update methods turn into an
     * ExtensionDefinitionException.
     */
    private String getCurrentNamespacePrefix() {
        return (namespaceContext.isEmpty()) ?
                null :
                namespaceContext.peek().getPrefix();
    }

    private String getCurrentNamespaceUri() {
        return (namespaceContext.isEmpty()) ?
                null :
                namespaceContext.peek().getUri();
    }
}
