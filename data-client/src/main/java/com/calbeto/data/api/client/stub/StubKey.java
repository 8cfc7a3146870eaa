/*
 * A Comparable key type that can go into the stub's TreeMap.
 */
package com.calbeto.data.api.client.stub;

public interface StubKey extends Comparable {

}
