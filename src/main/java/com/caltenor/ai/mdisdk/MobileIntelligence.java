/*
 * Holds the options of the current session and starts that session. init stores the options,
 * starts a thread that checks whether an active network is connected, and passes that pending
 * check to the collector. init and getOptions share the class lock, so other threads see the
 * options that init stored. submitData only forwards to the collector.
 */
package com.caltenor.ai.mdisdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.concurrent.FutureTask;

import mdi.sdk.Logger;
import mdi.sdk.NetworkCheckResult;

import org.json.JSONObject;

/**
 * The SDK's entry point: init starts a session and submitData sends what was collected.
 */
public final class MobileIntelligence {
  private static Options options = null;

  public static void init(final Context context, Options options) {
    synchronized(MobileIntelligence.class) {
      MobileIntelligence.options = options;
    }

    FutureTask<NetworkCheckResult> networkCheck = new FutureTask<>(() -> {
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
      // False when there is no active network at all.
      return new NetworkCheckResult(activeNetwork != null && activeNetwork.isConnected());
    });
    new Thread(networkCheck).start();
    DeviceDataCollector.init(context, networkCheck);
  }

  public static synchronized Options getOptions() {
    return options;
  }

  public static void submitData(Callback<SubmitResponse> callback) {
    // A fresh mutable map: the collected data is sent with no caller values added.
    DeviceDataCollector.instance.submit(new HashMap<>(), callback);
  }

  public static void reportError(Throwable e) {
    Logger.error("Reported error: " + e, e);
  }

  public static class Options {
    public boolean shouldAutoSubmitOnInit = false;
    public boolean enableBehaviorBiometrics = false;
    public String userIDHash;
    public String userId;
    /** Where DataSubmitter posts the collected data. */
    public String submitUrl;
  }

  public interface Callback<T> {
    void onSuccess(T result);
  }

  /**
   * What the server answered. Empty when the submission failed.
   */
  public static class SubmitResponse {
    /** The id the server gave the submission. */
    public String id;
    /** How many fields the server received. */
    public int fieldCount;

    public SubmitResponse() {
    }

    public SubmitResponse(JSONObject answer) {
      // A missing id stays null and a missing fieldCount is 0, so {} gives the same as an empty
      // response.
      this.id = answer.optString("id", null);
      this.fieldCount = answer.optInt("fieldCount");
    }
  }
}
