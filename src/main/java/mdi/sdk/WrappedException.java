/*
 * An unchecked exception whose only content is the Error it wraps.
 */
package mdi.sdk;

/**
 * Carries an Error out of a DeviceDataCollector.ThrowingRunnable; RunnableAdapter rethrows the
 * cause.
 */
public final class WrappedException extends RuntimeException {
  public WrappedException(Error cause) {
    super(cause);
  }
}
