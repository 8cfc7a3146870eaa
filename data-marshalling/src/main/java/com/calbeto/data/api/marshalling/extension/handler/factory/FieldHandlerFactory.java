/*
 * Picks the handler builder for a value definition, first by payload form and then by the value's
 * runtime class. One factory per form is created when the class loads and is shared by all
 * callers. Each factory holds one builder per value class and reuses those builders for every
 * call. The JSON builders for collections and maps call back into getInstance(JSON) for their
 * child values, so nested definitions are resolved recursively through this class.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.CollectionValue;
import com.calbeto.data.api.marshalling.extension.EnumValue;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.MapValue;
import com.calbeto.data.api.marshalling.extension.SimpleValue;
import com.calbeto.data.api.marshalling.extension.StructureValue;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

import java.util.HashMap;
import java.util.Map;

public abstract class FieldHandlerFactory {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static Map<PayloadForm, FieldHandlerFactory> instanceMap = new HashMap<PayloadForm, FieldHandlerFactory>();

    static {
        // Only these three forms have factories; getInstance rejects any other.
        instanceMap.put(PayloadForm.ATOM, new AtomHandlerFactory());
        instanceMap.put(PayloadForm.RSS, new RSSHandlerFactory());
        instanceMap.put(PayloadForm.JSON, new JsonHandlerFactory());
    }

    /**
     * Private, so the three nested classes below are the only possible subclasses.
     */
    private FieldHandlerFactory() {
    }

    /**
     * Fails fast with IllegalArgumentException instead of returning null, so callers need no null
     * check.
     */
    public static FieldHandlerFactory getInstance(PayloadForm payloadForm) {
        FieldHandlerFactory handlerFactory = instanceMap.get(payloadForm);
        if (handlerFactory == null) {
            throw new IllegalArgumentException("No factory found for form: " + payloadForm);
        }
        return handlerFactory;
    }


    /**
     * Lookup uses the exact runtime class, so a subclass of SimpleValue, for instance, finds no
     * builder and triggers the IllegalArgumentException below.
     */
    public FieldHandler createHandler(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException {
        FieldHandlerBuilder builder = getHandlerBuilder(value.getClass());
        if (builder == null) {
            throw new IllegalArgumentException("Unrecognized value: " + value.getClass());
        }
        return builder.buildHandler(value, schemaVersion);
    }

    protected abstract FieldHandlerBuilder getHandlerBuilder(Class<? extends Value> valueClass);


    /**
     * Atom registers builders for simple, enum and structure values only; collection and map
     * values are rejected with IllegalArgumentException.
     */
    private static class AtomHandlerFactory extends FieldHandlerFactory {

        /**
         * Passed to the shared enum builder so it reads the Atom settings from each value.
         */
        private static final PayloadForm atomForm = PayloadForm.ATOM;
        private Map<Class<? extends Value>, FieldHandlerBuilder> builderMap = new HashMap<Class<? extends Value>, FieldHandlerBuilder>();

        private AtomHandlerFactory() {
            initializeBuilders();
        }

        @Override
        protected FieldHandlerBuilder getHandlerBuilder(Class<? extends Value> valueClass) {
            return builderMap.get(valueClass);
        }

        private void initializeBuilders() {
            builderMap.put(SimpleValue.class, new AtomSimpleHandlerBuilder());
            builderMap.put(EnumValue.class, new EnumHandlerBuilder(atomForm));
            // The Atom structure builder sets its own form internally, so it takes no argument.
            builderMap.put(StructureValue.class, new AtomStructureHandlerBuilder());
        }

    }

    /**
     * Same three kinds as Atom but with RSS builders; collections and maps are likewise
     * unrecognized.
     */
    private static class RSSHandlerFactory extends FieldHandlerFactory {

        private static final PayloadForm rssForm = PayloadForm.RSS;
        private Map<Class<? extends Value>, FieldHandlerBuilder> builderMap = new HashMap<Class<? extends Value>, FieldHandlerBuilder>();

        private RSSHandlerFactory() {
            initializeBuilders();
        }

        @Override
        protected FieldHandlerBuilder getHandlerBuilder(Class<? extends Value> valueClass) {
            return builderMap.get(valueClass);
        }

        private void initializeBuilders() {
            builderMap.put(SimpleValue.class, new RSSSimpleHandlerBuilder());
            builderMap.put(EnumValue.class, new EnumHandlerBuilder(rssForm));
            builderMap.put(StructureValue.class, new StructureHandlerBuilder(rssForm));
        }
    }

    /**
     * The only factory that also handles collection and map values.
     */
    private static class JsonHandlerFactory extends FieldHandlerFactory {

        private Map<Class<? extends Value>, FieldHandlerBuilder> builderMap = new HashMap<Class<? extends Value>, FieldHandlerBuilder>();

        private JsonHandlerFactory() {
            initializeBuilders();
        }

        @Override
        protected FieldHandlerBuilder getHandlerBuilder(Class<? extends Value> valueClass) {
            return builderMap.get(valueClass);
        }

        private void initializeBuilders() {
            builderMap.put(SimpleValue.class, new JsonSimpleHandlerBuilder());
            builderMap.put(EnumValue.class, new JsonEnumHandlerBuilder());
            builderMap.put(CollectionValue.class, new JsonCollectionHandlerBuilder());
            builderMap.put(MapValue.class, new JsonMapHandlerBuilder());
            builderMap.put(StructureValue.class, new JsonStructureHandlerBuilder());
        }

    }

}
