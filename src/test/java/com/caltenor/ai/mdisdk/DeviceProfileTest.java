/*
 * Checks under Robolectric that init fills the collector's data with every expected key as text.
 * It also checks that the android id and uuid stay the same across sessions and that a null
 * options object still lets collection finish. The second test covers when the android id falls
 * back to the installation id.
 */
package com.caltenor.ai.mdisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.caltenor.ai.mdisdk.sentry.android.core.Installation;

import java.util.HashMap;
import java.util.Map;

import mdi.sdk.DataUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceProfileTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void idle() throws InterruptedException {
    HostDevice.awaitIdle();
  }

  @Test
  public void initCollectsBothBlocksAsTextWithStableIds() throws InterruptedException {
    HostDevice.prepare(this.app);
    MobileIntelligence.init(this.app, new MobileIntelligence.Options());
    Map<String, String> data = HostDevice.awaitCollection();

    // bootTime is the key HostDevice waits for, so its presence means the last step ran.
    String[] keys = new String[]{"sdkInitializedAt", "country", "language", "timezone", "androidId", "appName", "osVersion", "blockCount", "uuid", "ipv4", "debuggable", "detectDebugger", "signatures", "advertisingIdReason", "isRooted", "isEmulator", "isCharging", "batteryHealth", "proxy", "vpn", "mockgps", "telephony", "ports", "setting", "ime", "OpenGLESVersion", "fingerPrintSensor", "mediaCodecsSupported", "securityProviders", "sensors", "cpuInfo", "totalMemory", "inputDevices", "screenResolution", "model", "bootTime"};
    for (String key : keys) {
      assertTrue(key, data.containsKey(key));
    }

    // HostDevice set the input method to com.example.keyboard/.LatinIME; only the part after the
    // slash and dot is expected here.
    assertEquals("LatinIME", data.get("ime"));
    // The sticky battery broadcast from HostDevice has status 2, which Android defines as
    // charging.
    assertEquals("true", data.get("isCharging"));
    // Robolectric's Settings have no android_id, so the installation id stands in.
    assertEquals(Installation.id(this.app), data.get("androidId"));

    MobileIntelligence.init(this.app, new MobileIntelligence.Options());
    Map<String, String> again = HostDevice.awaitCollection();
    // Both ids are kept on disk, one in a file and one in preferences, so a second init gives the
    // same values.
    assertEquals(data.get("androidId"), again.get("androidId"));
    assertEquals(data.get("uuid"), again.get("uuid"));

    // Without options the block still runs to its end.
    MobileIntelligence.init(this.app, null);
    assertTrue(HostDevice.awaitCollection().containsKey("OpenGLESVersion"));
  }

  @Test
  public void androidIdFallsBackOnlyForMissingOrKnownBadValues() {
    assertNotNull(DeviceDataCollector.getAndroidId(this.app));
    assertEquals(Installation.id(this.app), DeviceDataCollector.getAndroidId(this.app));

    // This value also falls back to the installation id.
    Settings.Secure.putString(this.app.getContentResolver(), "android_id", "9774D56D682E549C");
    assertEquals(Installation.id(this.app), DeviceDataCollector.getAndroidId(this.app));

    Settings.Secure.putString(this.app.getContentResolver(), "android_id", "5f3a9c0d1e2b4a68");
    // Any other value is returned unchanged.
    assertEquals("5f3a9c0d1e2b4a68", DeviceDataCollector.getAndroidId(this.app));
  }

  @Test
  public void putStoresTextAndNullRemovesTheKey() {
    Map<String, Object> map = new HashMap<>();
    DataUtils.put("rooted", Boolean.TRUE, map);
    // Stored as text, not as a Boolean.
    assertEquals("true", map.get("rooted"));

    DataUtils.put("rooted", null, map);
    assertFalse(map.containsKey("rooted"));
  }
}
