/*
 * Keeps one binding factory per payload form (Atom, RSS, JSON). Each factory picks a builder by
 * the exact runtime class of a Value and caches what that builder produces. createBinding looks up
 * a key made of value, form and schema version. On a miss it chooses the builder, builds the
 * binding and stores it, so later calls with an equal value get the same binding object until
 * reset clears the cache. Atom and RSS send collections and maps to their own builders. JSON sends
 * them to SimpleBindingBuilder, as it does simple and enum values.
 */
package com.calbeto.data.api.marshalling.extension.binding.factory;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.extension.CollectionValue;
import com.calbeto.data.api.marshalling.extension.EnumValue;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.MapValue;
import com.calbeto.data.api.marshalling.extension.SimpleValue;
import com.calbeto.data.api.marshalling.extension.StructureValue;
import com.calbeto.data.api.marshalling.extension.Value;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class FieldBindingFactory {

    /**
     * Filled once in the static block and only read after that. getInstance therefore always
     * returns the same factory object for a form, which means each form's cache is shared by every
     * caller.
     */
    private static Map<PayloadForm, FieldBindingFactory> instanceMap = new HashMap<PayloadForm, FieldBindingFactory>();
    static {
        instanceMap.put(PayloadForm.ATOM, new AtomBindingFactory());
        instanceMap.put(PayloadForm.RSS, new RSSBindingFactory());
        instanceMap.put(PayloadForm.JSON, new JsonBindingFactory());
    }

    /**
     * Each factory instance has its own cache, so each form has its own. If two threads miss on
     * the same key at the same moment, each builds a binding and the later put is the one kept.
     */
    private Map<BindingCacheKey, FieldBinding> cachedBindings = new ConcurrentHashMap<BindingCacheKey, FieldBinding>();

    /**
     * The constructor is private, so only the nested subclasses can extend this class, and those
     * are the only factories registered.
     */
    private FieldBindingFactory() {

    }

    public static FieldBindingFactory getInstance(PayloadForm payloadForm) {
        FieldBindingFactory bindingFactory = instanceMap.get(payloadForm);
        // A form with no registered factory, null included, fails here with
        // IllegalArgumentException.
        if(bindingFactory == null) {
            throw new IllegalArgumentException("No factory found for form: " + payloadForm);
        }
        return bindingFactory;
    }

    public FieldBinding createBinding(Value value, SchemaVersion schemaVersion) throws ExtensionDefinitionException {

        // The cache hit depends on Value's equals and hashCode. The value must not be null,
        // because the key's hashCode calls value.hashCode().
        BindingCacheKey key = new BindingCacheKey(value, getPayloadForm(), schemaVersion);
        FieldBinding binding = cachedBindings.get(key);

        if(binding == null) {
            // The lookup matches the exact class, so a subclass of a registered Value type finds
            // no builder and is rejected below.
            FieldBindingBuilder builder = getBindingBuilder(value.getClass());
            if (builder == null) {
                throw new IllegalArgumentException(String.format("Value type not recognized, %s, can't create binding", value.getClass()));
            }
            // If the builder throws, nothing is stored, so the next call for the same key tries to
            // build again.
            binding = builder.buildBinding(value, schemaVersion);
            cachedBindings.put(key, binding);
        }

        return binding;
    }

    protected abstract FieldBindingBuilder getBindingBuilder(Class<? extends Value> valueType);

    protected abstract PayloadForm getPayloadForm();

    /**
     * Clears only this form's cache; the factories for the other forms keep their bindings.
     */
    public void reset() {
        cachedBindings.clear();
    }

    /**
     * Two values count as the same cache entry only when value, form and schema version are all
     * equal.
     */
    private static class BindingCacheKey {
        private Value value;
        private PayloadForm form;
        private SchemaVersion version;

        private BindingCacheKey(Value value, PayloadForm form, SchemaVersion version) {
            this.value = value;
            this.form = form;
            this.version = version;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BindingCacheKey that = (BindingCacheKey) o;

            if (!form.equals(that.form)) return false;
            if (!value.equals(that.value)) return false;
            // The version may be null; two keys that both have a null version are equal on this
            // field.
            if (version != null ? !version.equals(that.version) : that.version != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combined with multiplier 31 in step with equals. A null version adds 0, so two keys
            // that differ only by null and non-null versions can still differ in hash.
            int result = value.hashCode();
            result = 31 * result + form.hashCode();
            result = 31 * result + (version != null ? version.hashCode() : 0);
            return result;
        }
    }

    /**
     * For Atom, collection and map values get their unwrapped element-wise bindings; enum values
     * share the simple builder's logic through a separate instance.
     */
    public static class AtomBindingFactory extends FieldBindingFactory {

        private static final PayloadForm atomForm = PayloadForm.ATOM;

        private Map<Class<? extends Value>, FieldBindingBuilder> builderMap = new HashMap<Class<? extends Value>, FieldBindingBuilder>();

        /**
         * The builderMap field initializer runs before this constructor body, so the map already
         * exists when initializeBuilders fills it.
         */
        private AtomBindingFactory() {
            initializeBuilders();
        }

        @Override
        protected FieldBindingBuilder getBindingBuilder(Class<? extends Value> valueType) {
            return builderMap.get(valueType);
        }

        @Override
        protected PayloadForm getPayloadForm() {
            return atomForm;
        }

        private void initializeBuilders() {
            builderMap.put(SimpleValue.class, new SimpleBindingBuilder(atomForm));
            builderMap.put(EnumValue.class, new SimpleBindingBuilder(atomForm));
            builderMap.put(StructureValue.class, new StructureBindingBuilder(atomForm));
            builderMap.put(CollectionValue.class, new CollectionBindingBuilder(atomForm));
            builderMap.put(MapValue.class, new MapBindingBuilder(atomForm));
        }
    }

    /**
     * For RSS, the builder table has the same shape as Atom's, but every builder is made with the
     * RSS form.
     */
    public static class RSSBindingFactory extends FieldBindingFactory {

        private static final PayloadForm rssForm = PayloadForm.RSS;

        private Map<Class<? extends Value>, FieldBindingBuilder> builderMap = new HashMap<Class<? extends Value>, FieldBindingBuilder>();

        private RSSBindingFactory() {
            initializeBuilders();
        }

        @Override
        protected FieldBindingBuilder getBindingBuilder(Class<? extends Value> valueType) {
            return builderMap.get(valueType);
        }

        @Override
        protected PayloadForm getPayloadForm() {
            return rssForm;
        }

        private void initializeBuilders() {
            builderMap.put(SimpleValue.class, new SimpleBindingBuilder(rssForm));
            builderMap.put(EnumValue.class, new SimpleBindingBuilder(rssForm));
            builderMap.put(StructureValue.class, new StructureBindingBuilder(rssForm));
            builderMap.put(CollectionValue.class, new CollectionBindingBuilder(rssForm));
            builderMap.put(MapValue.class, new MapBindingBuilder(rssForm));
        }
    }

    /**
     * JSON maps CollectionValue and MapValue to SimpleBindingBuilder. They get a single
     * SimpleValueBinding over a form handler instead of bindings built per element or per entry.
     */
    public static class JsonBindingFactory extends FieldBindingFactory {

        private Map<Class<? extends Value>, FieldBindingBuilder> builderMap = new HashMap<Class<? extends Value>, FieldBindingBuilder>();

        private JsonBindingFactory() {
            initializeBuilders();
        }

        @Override
        protected FieldBindingBuilder getBindingBuilder(Class<? extends Value> valueType) {
            return builderMap.get(valueType);

        }

        @Override
        protected PayloadForm getPayloadForm() {
            return PayloadForm.JSON;
        }

        private void initializeBuilders() {
            // getPayloadForm returns a constant and reads no field, so calling it from the
            // constructor gives the JSON form.
            builderMap.put(SimpleValue.class, new SimpleBindingBuilder(getPayloadForm()));
            builderMap.put(EnumValue.class, new SimpleBindingBuilder(getPayloadForm()));
            builderMap.put(StructureValue.class, new StructureBindingBuilder(getPayloadForm()));
            builderMap.put(CollectionValue.class, new SimpleBindingBuilder(getPayloadForm()));
            builderMap.put(MapValue.class, new SimpleBindingBuilder(getPayloadForm()));
        }
    }
}
