/*
 * Returns the uuid kept in the mdi.sdk preferences, and creates and commits a random one when none
 * is stored.
 */
package mdi.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id made on the first call and kept in the app's SharedPreferences, so every later call gives
 * the same one.
 */
public final class UuidProvider {
  private static final String PREFERENCES = "mdi.sdk";
  private static final String KEY = "uuid";

  public static synchronized String get(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String uuid = preferences.getString(KEY, null);
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      // commit writes synchronously, and the class lock stops two first calls from storing
      // different ids.
      preferences.edit().putString(KEY, uuid).commit();
    }

    return uuid;
  }
}
