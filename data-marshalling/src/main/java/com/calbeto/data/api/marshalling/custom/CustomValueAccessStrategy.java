/*
 * Contract for fetching an object's custom-value map, where autoCreate asks the implementation to
 * attach a new map when none exists.
 */
package com.calbeto.data.api.marshalling.custom;

import com.calbeto.data.api.objects.FieldInfo;

import java.util.Map;

public interface CustomValueAccessStrategy {
    Map<FieldInfo, Object> getCustomValues(Object object, boolean autoCreate);
}
