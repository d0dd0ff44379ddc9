/*
 * Creates the INSTALLATION file holding a random UUID on the first call, and returns the file's
 * contents on this call and every later one.
 */
package com.caltenor.ai.mdisdk.sentry.android.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An installation id made once and kept in a file under the app's files dir.
 */
public final class Installation {
  private static final String FILE_NAME = "INSTALLATION";

  /**
   * Throws a RuntimeException when the file can't be read or written.
   */
  public static synchronized String id(Context context) {
    File file = new File(context.getFilesDir(), FILE_NAME);
    try {
      // The class lock keeps two threads from both finding the file missing and writing different
      // ids.
      if (!file.exists()) {
        try (FileOutputStream out = new FileOutputStream(file)) {
          out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        }
      }

      try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
        // The whole file is read back, so an id written earlier is returned exactly as stored.
        byte[] bytes = new byte[(int)in.length()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
