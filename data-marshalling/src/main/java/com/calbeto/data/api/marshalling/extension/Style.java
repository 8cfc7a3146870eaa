/*
 * Picks how a simple value is written out, with each constant building its own field handler from
 * a namespace, an overridable name and a converter.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.SimpleValueAttributeHandler;
import com.calbeto.data.api.marshalling.extension.handler.SimpleValueElementHandler;
import com.calbeto.data.api.marshalling.extension.handler.SimpleValueTextHandler;

public enum Style {
    Element {
        public FieldHandler createHandler(String namespace, OverridableName name, Converter converter) {
            return new SimpleValueElementHandler(namespace, name, converter);
        }
    },Attribute {
        public FieldHandler createHandler(String namespace, OverridableName name, Converter converter) {
            // The namespace is dropped and null is passed, so the attribute is written
            // unqualified. QualifiedAttribute below uses the same handler but keeps the namespace.
            return new SimpleValueAttributeHandler(null, name, converter);
        }
    },QualifiedAttribute {
        public FieldHandler createHandler(String namespace, OverridableName name, Converter converter) {
            return new SimpleValueAttributeHandler(namespace, name, converter);
        }
    },Text {
        public FieldHandler createHandler(String namespace, OverridableName name, Converter converter) {
            return new SimpleValueTextHandler(namespace, name, converter);
        }
    };

    /**
     * Each constant supplies its own body, so a new constant without one will not compile.
     */
    public abstract FieldHandler createHandler(String namespace, OverridableName name, Converter converter);



}
