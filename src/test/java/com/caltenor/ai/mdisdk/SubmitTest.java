/*
 * Runs sessions against a local submission server, or against a port with nothing listening. It
 * checks what a submit sends: merged caller values, the user field, requestTime and the sdDt
 * checksum. It also checks that two overlapping submits get one answer. An unreachable server must
 * give an empty answer and a logged connect failure, including for the automatic submit at init.
 * checksumOf recomputes the checksum on its own, so the test fails if computeChecksum's fields or
 * order change.
 */
package com.caltenor.ai.mdisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.TextUtils;

import com.caltenor.ai.mdisdk.stubs.SubmissionServer;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import mdi.sdk.DataUtils;
import mdi.sdk.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final BlockingQueue<MobileIntelligence.SubmitResponse> answers = new LinkedBlockingQueue<>();

  @After
  public void idle() throws InterruptedException {
    HostDevice.awaitIdle();
  }

  /**
   * Prepares the device, starts a session that posts to submitUrl, and waits for the first
   * collection so that a submit sends complete data.
   */
  private void start(String submitUrl) throws InterruptedException {
    MobileIntelligence.Options options = new MobileIntelligence.Options();
    options.submitUrl = submitUrl;
    options.userIDHash = "hash-of-user";
    options.userId = "user-7";
    HostDevice.prepare(this.app);
    MobileIntelligence.init(this.app, options);
    HostDevice.awaitCollection();
  }

  /** The CRC32 over computeChecksum's fields, in its order, with the count taken before sdDt. */
  private static long checksumOf(Map<String, String> sent) {
    // The null slot takes the field count instead of a value.
    String[] keys = new String[]{"ipv6", "debuggable", "isRooted", "detectDebugger", "country", "isEmulator", "vpn", "proxy", null, "model", "detectDebuggerSlowedThread", "mockgps", "ipv4", "sdkInitializedAt", "appName", "signatures", "requestTime"};
    String[] parts = new String[keys.length];
    for (int i = 0; i < keys.length; i++) {
      // sdDt is left out of the count, so the number matches the map as it was before the checksum
      // was added.
      String value = keys[i] == null ? String.valueOf(sent.size() - (sent.containsKey("sdDt") ? 1 : 0)) : sent.get(keys[i]);
      parts[i] = value == null ? "" : value;
    }

    CRC32 crc = new CRC32();
    // Example: with only isRooted false and model Pixel 8, the joined text is ,,false,,,,,,2,Pixel
    // 8,,,,,,, before hashing.
    crc.update(TextUtils.join(",", parts).getBytes());
    return crc.getValue();
  }

  @Test
  public void submitDataPostsMergedTaggedChecksummedData() throws Exception {
    // Port 0 lets the system choose a free port.
    SubmissionServer server = new SubmissionServer(0);
    try {
      this.start("http://localhost:" + server.port() + "/submit");
      MobileIntelligence.submitData(this.answers::add);
      // A second submit while the first runs only merges its values into the first submission.
      DeviceDataCollector.instance.submit(Collections.singletonMap("orderId", "A-42"), this.answers::add);

      MobileIntelligence.SubmitResponse response = this.answers.poll(30, TimeUnit.SECONDS);
      HostDevice.awaitIdle();
      Map<String, String> sent;
      synchronized(server) {
        // Only one request reached the server, so the second submit made no post of its own.
        assertEquals(1, server.received.size());
        sent = server.received.get(0);
      }

      assertEquals("submission-1", response.id);
      // The server reports how many fields it received, which must match the size of the sent map.
      assertEquals(sent.size(), response.fieldCount);
      assertEquals("A-42", sent.get("orderId"));
      assertEquals("user-7", sent.get("UserIdHash"));
      assertNotNull(sent.get("requestTime"));
      assertEquals(String.valueOf(checksumOf(sent)), sent.get("sdDt"));
      // No second answer is queued for the merged submit.
      assertNull(this.answers.poll());
    } finally {
      server.stop();
    }
  }

  @Test
  public void failedSubmitCompletesWithEmptyResponseAndReportsError() throws Exception {
    int closedPort;
    // Binding and then closing a socket yields a port that nothing listens on, so connecting to it
    // is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }

    this.start("http://localhost:" + closedPort + "/submit");
    // Earlier log entries are cleared so that only this submit's failure is counted.
    ShadowLog.clear();
    MobileIntelligence.submitData(this.answers::add);

    MobileIntelligence.SubmitResponse response = this.answers.poll(30, TimeUnit.SECONDS);
    HostDevice.awaitIdle();
    // The callback still runs, with an empty response.
    assertNull(response.id);
    assertEquals(0, response.fieldCount);
    assertTrue(connectFailureReported());

    // The automatic submit at init has no callback, and its failure is reported all the same.
    ShadowLog.clear();
    MobileIntelligence.getOptions().shouldAutoSubmitOnInit = true;
    MobileIntelligence.init(this.app, MobileIntelligence.getOptions());
    HostDevice.awaitIdle();
    assertTrue(connectFailureReported());
  }

  private static boolean connectFailureReported() {
    boolean reported = false;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
      // ConnectException is what a refused connection throws.
      reported |= item.throwable instanceof java.net.ConnectException;
    }

    return reported;
  }

  @Test
  public void checksumFollowsTheListedFields() {
    DeviceDataCollector collector = DeviceDataCollector.instance;
    // A fresh map with two fields keeps collected data out of the checksum.
    collector.data = new TreeMap();
    DataUtils.put("isRooted", false, collector.data);
    DataUtils.put("model", "Pixel 8", collector.data);
    DeviceDataCollector.computeChecksum(collector);
    String first = collector.get("sdDt");
    assertEquals(String.valueOf(checksumOf(collector.data)), first);

    DataUtils.put("model", "Pixel 9", collector.data);
    DeviceDataCollector.computeChecksum(collector);
    assertEquals(String.valueOf(checksumOf(collector.data)), collector.get("sdDt"));
    // Changing a listed field, here model, changes the checksum.
    assertNotEquals(first, collector.get("sdDt"));
  }
}
