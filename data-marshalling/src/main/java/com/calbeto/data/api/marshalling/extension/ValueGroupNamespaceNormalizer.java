/*
 * Normalizes namespaces like its parent but does nothing when it visits a form.
 */
package com.calbeto.data.api.marshalling.extension;

public class ValueGroupNamespaceNormalizer extends NamespaceNormalizer {
    @Override
    public void visit(Form form) throws ExtensionDefinitionException {
    }
}
