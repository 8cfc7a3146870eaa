package com.calbeto.data.api.marshalling.extension.binding;

/**
 * Basic implementation of {@link EmptyValueCheck} that imposes no further opinion on empty values;
 * only null values are considered empty.
 */
public class DefaultEmptyValueCheck implements EmptyValueCheck {
     /**
      * Only null counts as empty; empty strings and empty collections are kept.
      */
     public boolean isEmpty(Object value) {
         return value == null;
     }
}
