/*
 * Two marshalling modes, none and variable, with no behaviour attached.
 */
package com.calbeto.data.api.marshalling.type;

public enum MarshalTypes {
    none,
    variable
}
