package com.calbeto.data.notification.api.objects;

/**
 * Enums to describe the different types of method calls.
 */
public enum ModificationMethod {

  /**
   * Lowercase constants are exactly what name() returns and valueOf() accepts, so renaming changes
   * their text.
   */
  post,
  put,
  delete

}
