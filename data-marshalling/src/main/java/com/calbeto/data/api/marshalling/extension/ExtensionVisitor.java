/*
 * Double-dispatch interface: each extension element's accept method calls the overload matching
 * its own type, so a visitor handles each kind of element in its own method; visiting an Extension
 * does not by itself walk its values.
 */
package com.calbeto.data.api.marshalling.extension;

public interface ExtensionVisitor
{
    void visit(Extension extension) throws ExtensionDefinitionException;

    void visit(SimpleValue simpleValue) throws ExtensionDefinitionException;

    void visit(EnumValue enumValue) throws ExtensionDefinitionException;

    void visit(StructureValue structureValue) throws ExtensionDefinitionException;

    void visit(CollectionValue collectionValue) throws ExtensionDefinitionException;

    void visit(MapValue mapValue) throws ExtensionDefinitionException;

    void visit(ValueGroup valueGroup) throws ExtensionDefinitionException;

    void visit(Form form) throws ExtensionDefinitionException;
}
