/*
 * Common base for RSS bindings of any object type T. It overrides three protected
 * BaseObjectsBinding methods to supply the RSS payload form, schema version 1.0 and the RSS
 * namespace, and ChannelBinding and ItemBinding extend it.
 */
package com.calbeto.data.api.marshalling.rss;

import com.calbeto.data.api.marshalling.BaseObjectsBinding;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;

public abstract class RSSBaseObjectsBinding<T> extends BaseObjectsBinding<T> {

    private static final SchemaVersion SCHEMA_VERSION = SchemaVersion.fromString("1.0");

    @Override
    protected PayloadForm getPayloadForm() {
        return PayloadForm.RSS;
    }

    @Override
    protected SchemaVersion getSchemaVersion() {
        return SCHEMA_VERSION;
    }

    @Override
    protected String getDefaultNamespaceUri() {
        return RSSConstants.NAMESPACE_URI;
    }

}
