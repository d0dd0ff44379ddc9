/*
 * Reads the collector singleton under the class lock, then runs the device data collection on it
 * outside that lock.
 */
package com.caltenor.ai.mdisdk;

/**
 * Runs the collection on the singleton, on the thread that init starts.
 */
public final class CollectDataTask implements DeviceDataCollector.ThrowingRunnable {
  @Override
  public final void run() {
    DeviceDataCollector instance;
    synchronized(DeviceDataCollector.class) {
      instance = DeviceDataCollector.instance;
    }

    DeviceDataCollector.collectDeviceInfo(instance);
  }
}
