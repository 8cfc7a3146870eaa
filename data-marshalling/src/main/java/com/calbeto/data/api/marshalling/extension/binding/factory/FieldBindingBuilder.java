/*
 * Contract shared by every binding builder: turn a Value into a FieldBinding for a given schema
 * version, or throw ExtensionDefinitionException when the value cannot be bound.
 */
package com.calbeto.data.api.marshalling.extension.binding.factory;

import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;

public interface FieldBindingBuilder {
    public FieldBinding buildBinding(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException;
}
