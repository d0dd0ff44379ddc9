/*
 * Appends each touch to one shared string as action, x, y and event time, with a bar between
 * entries.
 */
package mdi.sdk;

import android.view.MotionEvent;

/**
 * Records the touches that the host app hands over with track, under the lock on this object.
 */
public final class TouchTracker {
  public static final TouchTracker instance = new TouchTracker();
  /** Null until the first touch, then one entry per event: action, x, y, time. */
  public StringBuilder touchLog = null;

  public synchronized void track(MotionEvent event) {
    if (this.touchLog == null) {
      this.touchLog = new StringBuilder();
    } else {
      this.touchLog.append("|");
    }

    // Example: a down at 12,34 at time 100 gives 0,12.0,34.0,100.
    this.touchLog.append(event.getActionMasked()).append(",").append(event.getX()).append(",").append(event.getY()).append(",").append(event.getEventTime());
  }
}
