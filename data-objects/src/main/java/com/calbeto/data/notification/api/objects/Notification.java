package com.calbeto.data.notification.api.objects;

import com.calbeto.data.api.objects.Entry;

/**
 * A change to a data object, as delivered by the notification service. The id is the
 * notification's position in the sequence; entry holds the object after the change and, for an
 * update, oldEntry holds the changed properties' previous values.
 */
public class Notification {

  private Long id;
  private ModificationMethod method;
  private String objectType;
  private Entry entry;
  private Entry oldEntry;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public ModificationMethod getMethod() {
    return method;
  }

  public void setMethod(ModificationMethod method) {
    this.method = method;
  }

  public String getObjectType() {
    return objectType;
  }

  public void setObjectType(String objectType) {
    this.objectType = objectType;
  }

  public Entry getEntry() {
    return entry;
  }

  public void setEntry(Entry entry) {
    this.entry = entry;
  }

  public Entry getOldEntry() {
    return oldEntry;
  }

  public void setOldEntry(Entry oldEntry) {
    this.oldEntry = oldEntry;
  }

  @Override
  public String toString() {
    return "Notification[id=" + id + ", method=" + method + ", objectType=" + objectType + ", entry=" + entry + "]";
  }
}
