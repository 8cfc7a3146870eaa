/*
 * At construction, builds a sorted map from each schema version in which some value starts to
 * every value valid at that version. Lookups then fall back to the nearest version at or below the
 * one asked for. A value joins its starting version and every later key, up to and including its
 * last schema when it has one. Each version's list keeps the order the values were given in.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Maintains mapping from schema versions to values.
 */
public class ValueSchemaRegistry {
    /**
     * Keys are only the versions some value starts in. The lists are mutable and are never handed
     * out directly.
     */
    private SortedMap<SchemaVersion, List<Value>> valuesBySchema;

    public ValueSchemaRegistry(List<Value> values) {
        initializeValuesBySchema(values);
    }

    public List<Value> getValues() {
        // Walking versions in ascending order into a LinkedHashSet drops repeats of values that
        // span many versions while keeping first-seen order.
        Set<Value> allValues = new LinkedHashSet<Value>();
        for (SchemaVersion schemaVersion : valuesBySchema.keySet()) {
            allValues.addAll(valuesBySchema.get(schemaVersion));
        }
        return new ArrayList<Value>(allValues);
    }

    public Value getValue(String namespaceUri, String elementName, SchemaVersion schemaVersion, PayloadForm form) {
        SchemaVersion closestSchema = getClosestSchema(schemaVersion);
        if (closestSchema == null) {
            return null;
        }

        List<Value> schemaValues = valuesBySchema.get(closestSchema);
        if (schemaValues != null) {
            for (Value schemaValue : schemaValues) {
                // The first match wins and lists follow input order, so an earlier-declared value
                // shadows a later one with the same qualified name.
                if (schemaValue.isForQualifiedName(namespaceUri, elementName, form)) {
                    return schemaValue;
                }
            }
        }

        return null;
    }
    
    public List<Value> getValues(SchemaVersion schemaVersion) {
        SchemaVersion closestSchema = getClosestSchema(schemaVersion);
        if (closestSchema == null) {
            return null;
        }
        List<Value> values = valuesBySchema.get(closestSchema);
        if ( values == null ){
        	return null;
        }else{
        	return new ArrayList<Value>(values);
        }

    }

    private SchemaVersion getClosestSchema(SchemaVersion providedSchema) {
        SchemaVersion closestSchema;
        if (providedSchema == null) {
            if (valuesBySchema.size() == 0) {
                // With no values at all this version has no list, so callers get null.
                closestSchema = new SchemaVersion(0, 0, 0);
            } else {
                closestSchema = valuesBySchema.lastKey();
            }
        } else {
            closestSchema = providedSchema;
            if (!valuesBySchema.containsKey(providedSchema)) {
                // headMap excludes the requested key and leaves only strictly older versions. With
                // keys A < B, asking for a version between them gives A, and asking for one below
                // A gives null.
                SortedMap<SchemaVersion, List<Value>> lesserVersions = valuesBySchema.headMap(providedSchema);
                closestSchema = lesserVersions.size() > 0 ? lesserVersions.lastKey() : null;
            }
        }
        return closestSchema;
    }

    private void initializeValuesBySchema(List<Value> values) {
        valuesBySchema = new TreeMap<SchemaVersion, List<Value>>();
        List<Value> sortedValues = new ArrayList<Value>(values);
        // Newest-first order matters: when a value is placed, every later version key already
        // exists and receives it, while older keys created afterwards do not. For example, with v1
        // starting at A and v2 at a later B, v2 creates B, then v1 creates A and is added to both.
        Collections.sort(sortedValues, new ValueByDescendingSchemaComparator());
        for (Value value : sortedValues) {
            SchemaVersion schema = value.getSchema();
            ensureSchemaInMap(schema);
            addValueToRelevantSchemas(schema, value);
        }

        // Restores input order inside each list after the newest-first insertion scrambled it, so
        // B above ends as [v1, v2].
        sortSchemaValuesByOriginalOrder((values));
    }

    private static class ValueByDescendingSchemaComparator implements Comparator<Value> {
        public int compare(Value value1, Value value2) {
            // Reversed arguments give descending order. Each value needs a non-null schema, both
            // here and as a map key.
            return value2.getSchema().compareTo(value1.getSchema());
        }
    }

    private class ValueByOriginalIndexComparator implements Comparator<Value> {
        List<Value> originalValueList;

        private ValueByOriginalIndexComparator(List<Value> originalValueList) {
            this.originalValueList = originalValueList;
        }

        public int compare(Value value1, Value value2) {
            // indexOf relies on equals and scans the list, so values that are equal share an
            // index.
            int index1 = originalValueList.indexOf(value1);
            int index2 = originalValueList.indexOf(value2);
            return index1 - index2;
        }
    }

    // sort each list back to the original order of the values
    private void sortSchemaValuesByOriginalOrder(List<Value> originalValues) {
        ValueByOriginalIndexComparator originalIndexSorter = new ValueByOriginalIndexComparator(originalValues);
        for (List<Value> valueList : valuesBySchema.values()) {
            Collections.sort(valueList, originalIndexSorter);
        }
    }

    private void addValueToRelevantSchemas(SchemaVersion schema, Value value) {
        SchemaVersion lastSchema = value.getLastSchema();
        if (lastSchema == null) {
            SortedMap<SchemaVersion, List<Value>> relevantSchemas = valuesBySchema.tailMap(schema);
            addToSchemas(value, relevantSchemas);
        } else {
            // subMap includes the start and excludes lastSchema, hence the separate add below.
            // lastSchema must not come before the start schema, or TreeMap throws
            // IllegalArgumentException.
            SortedMap<SchemaVersion, List<Value>> allButLastRelevantSchemas = valuesBySchema.subMap(schema, lastSchema);
            addToSchemas(value, allButLastRelevantSchemas);

            //Add to last schema. Won't have been added at above steps since it was exclusive of that range.
            List<Value> lastSchemaValues = valuesBySchema.get(lastSchema);
            if (lastSchemaValues != null) {
                lastSchemaValues.add(value);
            }
        }
    }

    private void addToSchemas(Value value, SortedMap<SchemaVersion, List<Value>> relevantSchemas) {
        for (SchemaVersion relevantSchema : relevantSchemas.keySet()) {
            List<Value> schemaValues = relevantSchemas.get(relevantSchema);
            schemaValues.add(value);
        }
    }

    private void ensureSchemaInMap(SchemaVersion schema) {
        List<Value> schemaValues = valuesBySchema.get(schema);
        if (schemaValues == null) {
            schemaValues = new ArrayList<Value>();
            valuesBySchema.put(schema, schemaValues);
        }
    }
}
