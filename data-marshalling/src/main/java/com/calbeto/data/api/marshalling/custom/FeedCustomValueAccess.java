/*
 * Performs the same lookup as DataObjectCustomValueAccess but for Feed objects, returning null for
 * anything else.
 */
package com.calbeto.data.api.marshalling.custom;

import com.calbeto.data.api.objects.Feed;
import com.calbeto.data.api.objects.FieldInfo;

import java.util.Map;
import java.util.TreeMap;

public class FeedCustomValueAccess implements CustomValueAccessStrategy {
    @Override
    public Map<FieldInfo, Object> getCustomValues(Object object, boolean autoCreate) {
        if (!(object instanceof Feed)) return null;

        Feed feed = (Feed) object;
        Map<FieldInfo, Object> customValues = feed.getCustomValues();
        if (customValues == null && autoCreate) {
            // The new map is attached to the feed before it is returned, so values the caller adds
            // land on the feed.
            customValues = new TreeMap<FieldInfo, Object>();
            feed.setCustomValues(customValues);
        }
        return customValues;
    }
}
