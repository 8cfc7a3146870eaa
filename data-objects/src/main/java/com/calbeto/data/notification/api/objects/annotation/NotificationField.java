package com.calbeto.data.notification.api.objects.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection read this on methods; without it, getAnnotation returns null
 * at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface NotificationField {
  /**
   * If we should only notify of changes to this field.
   * Defaults to false.
   */
  boolean notifyChanges() default false;

  /**
   * If we should always notify of changes to this field.
   * Defaults to false.
   */
  boolean notifyAlways() default false;
}
