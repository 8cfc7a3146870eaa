/*
 * Single-method contract the factories dispatch to: turn one Value definition into a FieldHandler
 * for a schema version, or throw ExtensionDefinitionException.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

public interface FieldHandlerBuilder {
    FieldHandler buildHandler(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException;
}
