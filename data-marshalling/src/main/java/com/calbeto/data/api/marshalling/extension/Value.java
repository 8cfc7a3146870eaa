package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;

public interface Value {
    String getField();

    Class getFieldType();

    void setFieldType(Class fieldType);

    /**
     * This is the first schema version the value belongs to.
     */
    SchemaVersion getSchema();

    /**
     * Null means the value stays in every schema from getSchema onward. Otherwise this is the last
     * version that includes it.
     */
    SchemaVersion getLastSchema();

    String getName();

    String getName(PayloadForm form);

    String getActualName();

    String getActualName(PayloadForm form);

    OverridableName getOverridableName();

    OverridableName getOverridableName(PayloadForm form);

    String getNamespacePrefix();

    String getNamespacePrefix(PayloadForm form);

    String getNamespaceUri();

    String getNamespaceUri(PayloadForm form);

    /**
     * Accept the visitor, which is called back with the visit method for this value.
     * @param visitor The visitor to call back
     * @throws ExtensionDefinitionException Should be thrown if the visit fails
     */
    void accept(ExtensionVisitor visitor) throws ExtensionDefinitionException;

    /**
     * This tells whether the value matches an element with this namespace URI and name in the
     * given payload form.
     */
    boolean isForQualifiedName(String namespaceUri, String elementName, PayloadForm form);

    /**
     * Clone this value.
     *
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException;
}
