/*
 * Carries the settings one marshalling run reads: a schema version, two flags, an optional custom
 * field context and a namespace prefix generator. Every field is set at construction and none has
 * a setter, so callers only read them.
 */
package com.calbeto.data.api.marshalling;

public class MarshallingContext {

    private SchemaVersion schemaVersion;
    private boolean marshalTypes;
    private boolean validFeed;
    private CustomFieldContext customFieldContext;
    /**
     * Each context has its own generator, so generated prefixes are unique only within one
     * context.
     */
    private NamespacePrefixGenerator prefixGenerator = new NamespacePrefixGenerator();

    /**
     * Leaves the custom field context null, which CustomFieldContext.useForMarshalling treats as
     * not used.
     */
    public MarshallingContext(SchemaVersion schemaVersion, boolean marshalTypes, boolean validFeed) {
        this.schemaVersion = schemaVersion;
        this.marshalTypes = marshalTypes;
        this.validFeed = validFeed;
    }

    /**
     * Adds the custom field context to the three-argument form; no null check is done, so null can
     * still be passed here.
     */
    public MarshallingContext(SchemaVersion schemaVersion, boolean marshalTypes, boolean validFeed,
            CustomFieldContext customFieldContext) {
        this.schemaVersion = schemaVersion;
        this.marshalTypes = marshalTypes;
        this.validFeed = validFeed;
        this.customFieldContext = customFieldContext;
    }

    public SchemaVersion getSchemaVersion() {
        return schemaVersion;
    }

    public boolean isMarshalTypes() {
        return marshalTypes;
    }

    public boolean isValidFeed() {
        return validFeed;
    }
    
    /**
     * Returns null when the three-argument constructor was used.
     */
    public CustomFieldContext getCustomFieldContext() {
    	return customFieldContext;
    }
    
    /**
     * Returns the same generator instance for the life of the context, so all callers sharing this
     * context share one generator.
     */
    public NamespacePrefixGenerator getPrefixGenerator() {
        return prefixGenerator;
    }

}
