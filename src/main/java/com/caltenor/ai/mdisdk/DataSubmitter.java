/*
 * Serializes the collector's map to JSON under the collector's lock and POSTs it to the URL from
 * the current options. It checks for a 2xx status, reads the whole reply and hands it to the
 * callback as a SubmitResponse. Options holding a submitUrl must have been set by init before send
 * runs.
 */
package com.caltenor.ai.mdisdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the collected data as one JSON object to the submission URL in the options.
 */
public final class DataSubmitter {
  /**
   * A 2xx answer goes to the callback, when there is one. Any other status, or a failure to
   * connect, throws.
   */
  public static void send(Map data, MobileIntelligence.Callback<MobileIntelligence.SubmitResponse> callback) throws IOException, JSONException {
    String body;
    // The collecting thread may still be writing; writers take the lock on the collector.
    synchronized(DeviceDataCollector.instance) {
      body = new JSONObject(data).toString();
    }

    HttpURLConnection connection = (HttpURLConnection)new URL(MobileIntelligence.getOptions().submitUrl).openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }

      int status = connection.getResponseCode();
      // Example: 199 and 300 both throw, while 200 through 299 go on to read the reply.
      if (status < 200 || status >= 300) {
        throw new IOException("Submission answered with HTTP " + status);
      }

      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        // Reads in 4 KB chunks until the end of the stream, so a reply of any length is kept
        // whole.
        for (int n; (n = in.read(buffer)) != -1; ) {
          answer.write(buffer, 0, n);
        }
      }

      // A 2xx with an empty or non-JSON body makes JSONObject throw JSONException, so the callback
      // is not called.
      MobileIntelligence.SubmitResponse response = new MobileIntelligence.SubmitResponse(new JSONObject(answer.toString("UTF-8")));
      if (callback != null) {
        callback.onSuccess(response);
      }
    } finally {
      // Runs on success and on every throw, so the connection is released either way.
      connection.disconnect();
    }
  }
}
