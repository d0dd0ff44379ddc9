/*
 * Blocks its thread on the collector's scan future and ignores how the wait ends: a result, a
 * failure, an interrupt or a timeout all just end the run.
 */
package com.caltenor.ai.mdisdk;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mdi.sdk.NetworkCheckResult;

/**
 * Kept in collectThread, which a submit waits for: it ends once the network check has answered,
 * or after at most 5 s, as collectOpenPorts waits.
 */
public final class BackgroundTask implements DeviceDataCollector.ThrowingRunnable {
  @Override
  public final void run() {
    Future<NetworkCheckResult> scanFuture;
    synchronized(DeviceDataCollector.class) {
      scanFuture = DeviceDataCollector.instance.scanFuture;
    }

    try {
      // Any result is dropped here; only the wait matters.
      scanFuture.get(5L, TimeUnit.SECONDS);
    } catch (InterruptedException | ExecutionException | TimeoutException ignored) {
      // collectOpenPorts falls back to the default result on its own.
    }
  }
}
