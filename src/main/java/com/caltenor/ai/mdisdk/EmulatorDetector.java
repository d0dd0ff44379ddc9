/*
 * Tests Build values, a fixed set of QEMU device paths and the telephony operator name against
 * emulator markers. It collects one signal name for each check that matched. The result goes to
 * the callback synchronously, on the caller's thread, as a boolean and the names joined with
 * commas in check order.
 */
package com.caltenor.ai.mdisdk;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mdi.sdk.DataUtils;

/**
 * Checks the values that emulators report and calls back once with the names of the checks that
 * matched.
 */
public final class EmulatorDetector {
  /**
   * Any one of these paths existing adds the single signal qemuFiles; the loop stops at the first
   * one found.
   */
  private static final String[] QEMU_FILES = new String[]{"/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace", "/system/bin/qemu-props"};
  private final Context context;

  public EmulatorDetector(Context context) {
    this.context = context;
  }

  public void detect(Callback callback) {
    List<String> signals = new ArrayList<>();
    if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.FINGERPRINT.contains("emulator")) {
      signals.add("fingerprint");
    }

    if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") || Build.MODEL.startsWith("sdk_gphone")) {
      signals.add("model");
    }

    if (Build.MANUFACTURER.contains("Genymotion")) {
      signals.add("manufacturer");
    }

    if (Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") || Build.HARDWARE.contains("vbox86")) {
      signals.add("hardware");
    }

    if (Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("vbox86p") || Build.PRODUCT.contains("emulator") || Build.PRODUCT.contains("simulator")) {
      signals.add("product");
    }

    for (String path : QEMU_FILES) {
      if (new File(path).exists()) {
        signals.add("qemuFiles");
        break;
      }
    }

    TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
    // When the telephony service is absent this check is skipped and adds nothing.
    if (telephonyManager != null && "Android".equalsIgnoreCase(telephonyManager.getNetworkOperatorName())) {
      signals.add("networkOperatorName");
    }

    // Example: a fingerprint starting with generic and hardware ranchu give true and
    // fingerprint,hardware; no match gives false and an empty string.
    callback.onResult(!signals.isEmpty(), DataUtils.join(",", signals));
  }

  public interface Callback {
    void onResult(boolean isEmulator, String signals);
  }
}
