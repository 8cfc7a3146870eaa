/*
 * Returns a DataObject's custom-value map, attaching a new one when autoCreate is set, and returns
 * null for any other object.
 */
package com.calbeto.data.api.marshalling.custom;

import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.FieldInfo;

import java.util.Map;
import java.util.TreeMap;

public class DataObjectCustomValueAccess implements CustomValueAccessStrategy {
    @Override
    public Map<FieldInfo, Object> getCustomValues(Object object, boolean autoCreate) {
        if (!(object instanceof DataObject)) return null;

        DataObject dataObject = (DataObject) object;
        Map<FieldInfo, Object> customValues = dataObject.getCustomValues();
        if (customValues == null && autoCreate) {
            // A TreeMap orders entries by FieldInfo, so marshalling writes them in that order
            // rather than in insertion order, and the keys must be comparable.
            customValues = new TreeMap<FieldInfo, Object>();
            dataObject.setCustomValues(customValues);
        }
        return customValues;
    }
}
