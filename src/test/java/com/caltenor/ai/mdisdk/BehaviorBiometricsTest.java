/*
 * Builds a real activity with two text fields and tracks them. It then types, moves focus, fills a
 * field and records touches. After an init with biometrics on, it checks the collected TTEXTINPUT,
 * TINPUTFOCUS, TAUTOFILL and TTOUCH values. After an init with default options, it checks that
 * none of these keys appear.
 */
package com.caltenor.ai.mdisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Map;

import mdi.sdk.BehaviorBiometrics;
import mdi.sdk.TouchTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BehaviorBiometricsTest {
  @After
  public void idle() throws InterruptedException {
    // Lets the SDK's threads end so the next test does not see them.
    HostDevice.awaitIdle();
  }

  @Test
  public void recordsTypingFocusAutofillAndTouchesOnlyWhenEnabled() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    EditText name = new EditText(activity);
    EditText card = new EditText(activity);
    LinearLayout form = new LinearLayout(activity);
    form.addView(name);
    form.addView(card);
    activity.setContentView(form);
    BehaviorBiometrics.instance.track(name, "name");
    BehaviorBiometrics.instance.track(card, "card");

    name.requestFocus();
    // Two appends give two name entries, each with 1 added and 0 removed.
    name.append("J");
    name.append("o");
    // Moving focus logs name as lost and card as gained.
    card.requestFocus();
    // Sixteen characters in one change are logged as 16,0 and mark card as autofilled.
    card.setText("4111111111111111");
    // The action is 0 for down and 1 for up; the times 100 and 180 are the event times that end
    // each entry.
    TouchTracker.instance.track(MotionEvent.obtain(100L, 100L, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
    TouchTracker.instance.track(MotionEvent.obtain(100L, 180L, MotionEvent.ACTION_UP, 15f, 30f, 0));

    MobileIntelligence.Options options = new MobileIntelligence.Options();
    options.enableBehaviorBiometrics = true;
    HostDevice.prepare(activity.getApplication());
    MobileIntelligence.init(activity, options);
    Map<String, String> data = HostDevice.awaitCollection();

    String[] typed = data.get("TTEXTINPUT").split("\\|");
    // Three entries: two for name and one for card.
    assertEquals(3, typed.length);
    assertTrue(typed[0].startsWith("name,") && typed[0].endsWith(",1,0"));
    assertTrue(typed[2].startsWith("card,") && typed[2].endsWith(",16,0"));
    String focus = data.get("TINPUTFOCUS");
    assertTrue(focus, focus.startsWith("name,gained,") && focus.contains("|name,lost,") && focus.contains("|card,gained,"));
    assertEquals("card", data.get("TAUTOFILL"));
    assertEquals("0,12.0,34.0,100|1,15.0,30.0,180", data.get("TTOUCH"));

    MobileIntelligence.init(activity, new MobileIntelligence.Options());
    data = HostDevice.awaitCollection();
    for (String key : new String[]{"TTEXTINPUT", "TINPUTFOCUS", "TAUTOFILL", "TTOUCH"}) {
      assertFalse(key, data.containsKey(key));
    }
  }
}
