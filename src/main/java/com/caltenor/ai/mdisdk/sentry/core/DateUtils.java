/*
 * Copies a Date by its millisecond time; the argument must not be null.
 */
package com.caltenor.ai.mdisdk.sentry.core;

import java.util.Date;

public final class DateUtils {
  /**
   * A copy of the given Date, so the stored value can't change with the caller's.
   */
  public static Date copy(Date date) {
    return new Date(date.getTime());
  }
}
