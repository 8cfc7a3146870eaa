/*
 * Lists the structure kinds a Field records: Single, List, Map or Unknown.
 */
package com.calbeto.data.field.api.data.objects;

public enum DataStructure {
    Single,
    List,
    Map,
    Unknown
}
