/*
 * Runs the SDK end to end in a Robolectric host. It prepares the device values, starts a session
 * with a submission URL and waits for the first collection. It then submits twice, first with no
 * values of its own and then with order values, and prints each server answer. After each answer
 * it waits for the SDK threads to end, so the second submit does not merge into the first.
 */
package com.caltenor.ai.mdisdk;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: a host app under Robolectric starts the SDK and submits twice to the
 * server that the setting mdi.submitUrl names (the stand-in in stubs/ on this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitExample {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    HostDevice.prepare(app);

    MobileIntelligence.Options options = new MobileIntelligence.Options();
    // The system property wins; without it the example posts to port 8765 on localhost.
    options.submitUrl = System.getProperty("mdi.submitUrl", "http://localhost:8765/submit");
    options.userIDHash = "5e884898da28047151d0e56f8dc62927";
    options.userId = "user-1001";
    MobileIntelligence.init(app, options);
    // The app submits later, at checkout, once the first collection is done.
    HostDevice.awaitCollection();

    BlockingQueue<MobileIntelligence.SubmitResponse> answers = new LinkedBlockingQueue<>();
    MobileIntelligence.submitData(answers::add);
    // The callback puts the answer on the queue; poll waits up to 30 s and gives null if none
    // came.
    print("submitData", answers.poll(30, TimeUnit.SECONDS));
    HostDevice.awaitIdle();

    Map<String, String> values = new HashMap<>();
    values.put("orderId", "A-1042");
    values.put("cartTotal", "59.90");
    DeviceDataCollector.instance.submit(values, answers::add);
    print("submit with caller values", answers.poll(30, TimeUnit.SECONDS));
    HostDevice.awaitIdle();
  }

  private static void print(String what, MobileIntelligence.SubmitResponse response) {
    // A null response means poll timed out; a null id means the answer had no id or the submission
    // failed.
    if (response == null || response.id == null) {
      throw new IllegalStateException(what + " got no answer from the server at mdi.submitUrl");
    }

    System.out.println("[example] " + what + " answered: id=" + response.id + ", fieldCount=" + response.fieldCount);
  }
}
