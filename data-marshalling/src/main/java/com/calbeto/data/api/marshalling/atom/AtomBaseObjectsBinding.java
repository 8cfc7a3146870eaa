/*
 * Fixes the Atom-wide settings for bindings built on this class: the ATOM payload form, schema
 * version 1.0 and the Atom namespace as default URI, leaving field handling to subclasses.
 */
package com.calbeto.data.api.marshalling.atom;

import com.calbeto.data.api.marshalling.BaseObjectsBinding;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.namespace.NamespaceConstants;

public abstract class AtomBaseObjectsBinding<T> extends BaseObjectsBinding <T>
{
    /**
     * Parsed once per class load; "1.0" gives major 1, minor 0, and the absent sub-minor group
     * defaults to 0.
     */
    private static final SchemaVersion SCHEMA_VERSION = SchemaVersion.fromString("1.0");

    @Override
    protected PayloadForm getPayloadForm()
    {
        return PayloadForm.ATOM;
    }

    @Override
    protected SchemaVersion getSchemaVersion()
    {
        return SCHEMA_VERSION;
    }

    @Override
    protected String getDefaultNamespaceUri()
    {
        return NamespaceConstants.ATOM_URI;
    }
}
