/*
 * Scans the last known location of every provider and remembers, under its own lock, whether any
 * was mocked. It reports two entries to the callback: a boolean and the mocked provider names
 * joined with commas.
 */
package com.caltenor.ai.mdisdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mdi.sdk.DataUtils;

/**
 * Reads the last locations that the device holds for its providers and tells whether any came
 * from a mock provider.
 */
public final class MockLocationDetector {
  private boolean mockEnabled = false;

  /**
   * Without the location permission nothing is read and the callback is not called.
   */
  public void start(Context context, Callback callback) {
    if (!DataUtils.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
      return;
    }

    LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    List<String> mockProviders = new ArrayList<>();
    for (String provider : locationManager.getAllProviders()) {
      Location location = locationManager.getLastKnownLocation(provider);
      // Providers with no stored location are skipped, so a device with none reports false and an
      // empty list.
      if (location != null && location.isFromMockProvider()) {
        mockProviders.add(provider);
      }
    }

    synchronized(this) {
      // The flag is replaced on every permitted run, and isMockEnabled reads it under the same
      // lock.
      this.mockEnabled = !mockProviders.isEmpty();
    }

    HashMap<String, Object> entries = new HashMap<>();
    entries.put("mockLocation", !mockProviders.isEmpty());
    entries.put("mockLocationProviders", DataUtils.join(",", mockProviders));
    callback.onResult(entries);
  }

  public synchronized boolean isMockEnabled() {
    return this.mockEnabled;
  }

  public interface Callback {
    void onResult(HashMap<String, Object> entries);
  }
}
