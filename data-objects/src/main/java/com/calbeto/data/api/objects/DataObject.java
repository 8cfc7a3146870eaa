package com.calbeto.data.api.objects;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of every object stored by a data service: the system properties plus a map of custom
 * values keyed by FieldInfo.
 */
public abstract class DataObject extends Entry {
    private static final long serialVersionUID = 5208946730525093178L;

    /**
     * Marks a custom field that is present but has no value. Compare it with ==; it stays the same
     * instance after Java serialization.
     */
    public static final Object UndefinedValue = new Undefined();

    private Date added;
    private URI ownerId;
    private URI addedByUserId;
    private URI updatedByUserId;
    private Long version;
    private Boolean locked;
    /**
     * Null until a custom value is set.
     */
    private Map<FieldInfo, Object> customValues;

    public Date getAdded() {
        return added;
    }

    public void setAdded(Date added) {
        this.added = added;
    }

    public URI getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(URI ownerId) {
        this.ownerId = ownerId;
    }

    public URI getAddedByUserId() {
        return addedByUserId;
    }

    public void setAddedByUserId(URI addedByUserId) {
        this.addedByUserId = addedByUserId;
    }

    public URI getUpdatedByUserId() {
        return updatedByUserId;
    }

    public void setUpdatedByUserId(URI updatedByUserId) {
        this.updatedByUserId = updatedByUserId;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public Map<FieldInfo, Object> getCustomValues() {
        return customValues;
    }

    public void setCustomValues(Map<FieldInfo, Object> customValues) {
        this.customValues = customValues;
    }

    /**
     * Stores a value under the field's namespace and name, creating the map (sorted by FieldInfo)
     * on first use.
     */
    public void setCustomValue(FieldInfo field, Object value) {
        if (customValues == null) {
            customValues = new TreeMap<FieldInfo, Object>();
        }
        customValues.put(field, value);
    }

    public void setCustomValue(String namespace, String fieldName, Object value) {
        setCustomValue(new FieldInfo(fieldName, namespace), value);
    }

    /**
     * The type of UndefinedValue. readResolve swaps any deserialized copy for the shared instance.
     */
    private static final class Undefined implements Serializable {
        private static final long serialVersionUID = -1904425722365462012L;

        private Object readResolve() throws ObjectStreamException {
            return UndefinedValue;
        }

        @Override
        public String toString() {
            return "UndefinedValue";
        }
    }
}
