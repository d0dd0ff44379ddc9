/*
 * Small helpers: map writes that store only text, the current time, comma joining through
 * TextUtils and a permission check for the calling or own process.
 */
package mdi.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Date;
import java.util.Map;

public final class DataUtils {
  /**
   * Values are stored as text, since the checksum and the collector's get read every value as a
   * String. A null value removes the key.
   */
  public static void put(String key, Object value, Map map) {
    if (value == null) {
      map.remove(key);
    } else {
      // Example: Boolean.TRUE is stored as the text true.
      map.put(key, String.valueOf(value));
    }
  }

  public static Date now() {
    return new Date();
  }

  public static String join(String separator, Iterable<?> items) {
    // An empty iterable gives an empty string.
    return TextUtils.join(separator, items);
  }

  public static boolean hasPermission(Context context, String permission) {
    return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }
}
