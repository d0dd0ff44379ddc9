/*
 * Runs full collections under Robolectric with changed Build values, tags, locations and
 * permissions. It checks the root, emulator and mock location entries that these produce.
 */
package com.caltenor.ai.mdisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class IntegritySignalsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void idle() throws InterruptedException {
    HostDevice.awaitIdle();
  }

  /**
   * Each call prepares the device and starts a fresh session, then returns its data once
   * collection finishes.
   */
  private Map<String, String> collect() throws InterruptedException {
    HostDevice.prepare(this.app);
    MobileIntelligence.init(this.app, new MobileIntelligence.Options());
    return HostDevice.awaitCollection();
  }

  @Test
  public void rootedOnlyWithTestKeys() throws Exception {
    Map<String, String> data = this.collect();
    assertEquals("false", data.get("isRooted"));
    // Default Robolectric tags hold no test-keys, and isRooted being false means every root detail
    // came out false.
    assertEquals("false", data.get("rootTestKeys"));

    // Tags containing test-keys make rootTestKeys true, and one true detail is enough to make
    // isRooted true.
    ShadowBuild.setTags("release-keys,test-keys");
    data = this.collect();
    assertEquals("true", data.get("isRooted"));
    assertEquals("true", data.get("rootTestKeys"));
    assertEquals("false", data.get("rootSuperuserApk"));
  }

  @Test
  public void emulatorOnlyWithEmulatorBuildValues() throws Exception {
    Map<String, String> data = this.collect();
    assertEquals("false", data.get("isEmulator"));
    // No signal matched, so the joined list is empty.
    assertEquals("", data.get("emulatorDetectorSignals"));

    ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug/dev-keys");
    ShadowBuild.setHardware("ranchu");
    data = this.collect();
    assertEquals("true", data.get("isEmulator"));
    // The fingerprint starts with generic and the hardware is ranchu; model and product are
    // unchanged, so only these two match, in check order.
    assertEquals("fingerprint,hardware", data.get("emulatorDetectorSignals"));
  }

  @Test
  public void mockLocationSeenOnlyWithPermission() throws Exception {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(52.37);
    location.setLongitude(4.89);
    location.setMock(true);
    shadowOf((LocationManager)this.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

    Map<String, String> data = this.collect();
    // The gps provider's last location is mocked, so gps is the only name listed.
    assertEquals("true", data.get("mockLocation"));
    assertEquals("gps", data.get("mockLocationProviders"));
    assertTrue(new JSONObject(data.get("mockgps")).getBoolean("isAllowMockLocation"));

    // Without coarse location the detector returns at once, so its entries are absent.
    shadowOf(this.app).denyPermissions("android.permission.ACCESS_COARSE_LOCATION");
    MobileIntelligence.init(this.app, new MobileIntelligence.Options());
    data = HostDevice.awaitCollection();
    assertFalse(data.containsKey("mockLocation"));
    assertFalse(new JSONObject(data.get("mockgps")).getBoolean("isAllowMockLocation"));
  }
}
