/*
 * Gives the Robolectric app what a device would. It then lets tests wait for the SDK's collection
 * and threads by polling and joining.
 */
package com.caltenor.ai.mdisdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.util.Map;
import java.util.TreeMap;

/**
 * The host's part: what a device gives an app and Robolectric does not by default.
 */
final class HostDevice {
  static void prepare(Application app) {
    // Status 2 and health 2 mean charging and good; level 80 of scale 100 is 80 percent.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", 2).putExtra("health", 2).putExtra("level", 80).putExtra("scale", 100));
    Settings.Secure.putString(app.getContentResolver(), "default_input_method", "com.example.keyboard/.LatinIME");
    shadowOf(app).grantPermissions("android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
  }

  /** Waits until a collection has run its last step, and returns a copy of the data. */
  static Map<String, String> awaitCollection() throws InterruptedException {
    // Up to 1500 checks 20 ms apart, so about 30 s before the test fails.
    for (int i = 0; i < 1500; i++) {
      // The lock is the collector's own, which its writers hold, so the copy is not taken while a
      // locked write is in progress.
      synchronized(DeviceDataCollector.instance) {
        if (DeviceDataCollector.instance.data.containsKey("bootTime")) {
          return new TreeMap<String, String>(DeviceDataCollector.instance.data);
        }
      }

      Thread.sleep(20);
    }

    fail("collection did not finish");
    return null;
  }

  /** Waits for the threads of init and submit to end, so that no test sees another's. */
  static void awaitIdle() throws InterruptedException {
    for (Thread thread : new Thread[]{DeviceDataCollector.instance.collectThread, DeviceDataCollector.instance.waitThread, DeviceDataCollector.instance.submitThread}) {
      // A thread that was never started is skipped, and join waits at most 30 s for each thread.
      if (thread != null && thread.getState() != Thread.State.NEW) {
        thread.join(30000);
      }
    }
  }
}
