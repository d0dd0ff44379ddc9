/*
 * Adapts a ThrowingRunnable to Runnable for DeviceDataCollector.newThread: a WrappedException's
 * cause is rethrown as an Error, and any other Throwable is reported and swallowed.
 */
package com.caltenor.ai.mdisdk;

import mdi.sdk.WrappedException;

public final class RunnableAdapter implements Runnable {
  public final DeviceDataCollector.ThrowingRunnable task;

  public RunnableAdapter(DeviceDataCollector.ThrowingRunnable task) {
    this.task = task;
  }

  @Override
  public final void run() {
    try {
      this.task.run();
    } catch (WrappedException e) {
      throw (Error)e.getCause();
    } catch (Throwable e) {
      MobileIntelligence.reportError(e);
    }

  }
}
