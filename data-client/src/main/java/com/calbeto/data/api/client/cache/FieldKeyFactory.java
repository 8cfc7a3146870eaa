/*
 * Builds keys that link cached data objects to the custom fields whose values they hold, so that a
 * field notification can be matched to those objects. getAdditionalRequiredFields adds the owner
 * ID to a narrowed template. It does this because createObjectKeys pairs each custom value's
 * FieldInfo with the object's owner ID and fails without it. createObjectKey rebuilds the same
 * (field info, owner) pair from a field notification. FieldKey is that pair, compared by value.
 */
package com.calbeto.data.api.client.cache;

import com.calbeto.data.api.DataObjectField;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.FieldInfo;
import com.calbeto.data.field.api.data.objects.Field;
import com.calbeto.data.notification.api.objects.ModificationMethod;
import com.calbeto.data.notification.api.objects.Notification;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cache key factory for field objects.
 * Assumptions:
 * When a custom field request is made the key should include the field name,
 * and namespace (if provided), as well as the owner ID. The template should include the ownerId field.
 * When a field changes, the cache entry for the custom request is removed.
 */
public class FieldKeyFactory<T extends DataObject> implements RelatedObjectKeyFactory<T> {

    private static final String[] EMPTY_ARRAY = new String[0];
    private static final String[] OWNER_ID_ARRAY = new String[] { DataObjectField.ownerId.name() };

    @Override
    public String[] getAdditionalRequiredFields(String[] template) {
        boolean ownerIdMissing = false;
        // A null or empty template leaves ownerIdMissing false, so no fields are added.
        if (template != null && template.length > 0) {
            Set<String> fields = new HashSet<String>();
            for (String field : template) {
                // Lowercased so the owner ID check ignores case; a template of {"OwnerID"} already
                // counts as requesting it.
                fields.add(field.toLowerCase());
            }
            // if all fields are requested, or owner ID is requested, do nothing
            ownerIdMissing = !fields.contains(DataObjectField._all.getQualifiedName()) && !fields.contains(DataObjectField.ownerId.name().toLowerCase());
        }
        // For example, {"name"} yields {ownerId}, while {"name", "ownerId"} yields an empty array.
        return ownerIdMissing ? OWNER_ID_ARRAY : EMPTY_ARRAY;
    }

    @Override
    public Set<Object> createObjectKeys(DataObject object) {
        Set<Object> fieldKeys = new HashSet<Object>();
        Map<FieldInfo, Object> customValues = object.getCustomValues();
        if (customValues != null && customValues.size() > 0) {
            // The owner ID is part of every key, so an object with custom values but no owner ID
            // cannot be keyed.
            if (object.getOwnerId() == null) {
                throw new IllegalStateException("Custom values requested without owner ID field.");
            }
            for (FieldInfo fieldInfo : customValues.keySet()) {
                fieldKeys.add(new FieldKey(fieldInfo, object.getOwnerId()));
            }
        }
        // Empty, never null, when the object has no custom values.
        return fieldKeys;
    }

    @Override
    public Object createObjectKey(Notification notification) {
        Field field = (Field) notification.getEntry();
        FieldInfo fieldInfo = field.toFieldInfo();
        URI ownerId = field.getOwnerId();
        // On a put, the old entry's namespace, name and owner ID are used where they are set, with
        // the new field's values filling the gaps. This makes the key match the one the object was
        // cached under before the change.
        if (notification.getMethod() == ModificationMethod.put) {
            // if an update, fetch from the old entry any values that have changed
            Field oldField = (Field) notification.getOldEntry();
            String namespace = oldField.getNamespace();
            String fieldName = oldField.getFieldName();
            if (namespace != null || fieldName != null) {
                if (namespace == null) {
                    namespace = field.getNamespace();
                }
                if (fieldName == null) {
                    fieldName = field.getFieldName();
                }
                // For example, an old name "size" with a null old namespace gives a key of "size"
                // with the new field's namespace.
                fieldInfo = new FieldInfo(fieldName, namespace);
            }
            if (oldField.getOwnerId() != null) {
                ownerId = oldField.getOwnerId();
            }
        }
        return new FieldKey(fieldInfo, ownerId);
    }

    static class FieldKey {
        private final FieldInfo fieldInfo;
        private final URI ownerId;

        public FieldKey(FieldInfo fieldInfo, URI ownerId) {
            this.fieldInfo = fieldInfo;
            this.ownerId = ownerId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            FieldKey fieldKey = (FieldKey) o;
            // Value equality lets a key built from a notification find the set stored under the
            // same field and owner.
            return fieldInfo.equals(fieldKey.fieldInfo) && ownerId.equals(
                    fieldKey.ownerId);
        }

        @Override
        public int hashCode() {
            int result = fieldInfo.hashCode();
            result = 31 * result + ownerId.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return String.format("Field '%s', owner ID = %s", fieldInfo, ownerId);
        }
    }
}
