/*
 * Turns one query parameter object into its string form.
 */
package com.calbeto.data.api.client.query.marshalling;

public interface ParameterMarshaller {

    String marshal(Object parameter);
}
