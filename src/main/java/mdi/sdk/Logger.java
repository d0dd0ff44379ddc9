/*
 * Writes warnings and errors to the Android log under the one tag that tests filter on.
 */
package mdi.sdk;

import android.util.Log;

public final class Logger {
  public static final String TAG = "MobileIntelligence";

  public static void warn(String message) {
    Log.w(TAG, message);
  }

  public static void error(String message, Throwable e) {
    Log.e(TAG, message, e);
  }
}
