/*
 * An immutable answer to whether the device had a connected active network; the fallback answer is
 * not connected.
 */
package mdi.sdk;

/**
 * Outcome of the network check that MobileIntelligence.init starts.
 */
public final class NetworkCheckResult {
  public final boolean connected;

  public NetworkCheckResult(boolean connected) {
    this.connected = connected;
  }

  /**
   * Used when the check failed or did not answer in time.
   */
  public static NetworkCheckResult defaultResult() {
    return new NetworkCheckResult(false);
  }
}
