/*
 * Gathers device, app, network and environment attributes into one shared sorted map and hands
 * that map to DataSubmitter. init resets the singleton, records the init time, and starts two
 * worker threads, keeping only the second in collectThread. submit merges caller values into the
 * map and starts a SubmitTask, either at once or after a helper thread waits briefly for
 * collectThread to end. SubmitTask runs collectDeviceInfo, adds user-id values, stores a CRC32
 * checksum and sends the map. Most collectors write through DataUtils.put while holding the
 * instance's own monitor, and most failures are passed to MobileIntelligence.reportError rather
 * than propagated.
 */
package com.caltenor.ai.mdisdk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.input.InputManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.InputDevice;

import com.caltenor.ai.mdisdk.sentry.android.core.Installation;
import com.caltenor.ai.mdisdk.sentry.core.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.CRC32;

import mdi.sdk.WrappedException;
import mdi.sdk.TouchTracker;
import mdi.sdk.MemoryStorageInfo;
import mdi.sdk.BehaviorBiometrics;
import mdi.sdk.DataUtils;
import mdi.sdk.RootDetector;
import mdi.sdk.NetworkCheckResult;
import mdi.sdk.Logger;
import mdi.sdk.UuidProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose state is all public fields; init sets them under the class lock, and collectors
 * and submit then read and write them.
 */
public final class DeviceDataCollector {
  /**
   * The one instance; init, collectGsfId and collectLocatorData read it under the class lock.
   */
  public static final DeviceDataCollector instance = new DeviceDataCollector();
  /**
   * Blocks overlapping submissions: submit sets it and SubmitTask clears it in its finally block,
   * so a submit made while one is pending only merges its values.
   */
  public boolean submitting = false;
  /**
   * Cleared by init and set by the first collectDeviceInfo call, so the one-time block of that
   * method runs once per init.
   */
  public boolean initialized = false;
  /**
   * Used by isMockLocationEnabled and collectLocatorData; init creates a new one each time.
   */
  public MockLocationDetector detector;
  /**
   * collectOpenPorts waits up to five seconds on this, and its connected flag decides whether
   * netstat is read.
   */
  public Future<NetworkCheckResult> scanFuture;
  /**
   * Collected key/value map; TreeMap keeps the keys sorted. Writers lock the instance, while init
   * replaces the whole map under the class lock.
   */
  public TreeMap data;
  public Context context;
  /**
   * Thread started by init; submit checks isAlive on it to decide whether to wait before
   * submitting.
   */
  public Thread collectThread = null;
  /**
   * Holds the SubmitTask thread, started either by submit or by waitThread.
   */
  public Thread submitThread = null;
  /**
   * Polling thread created by submit; its own monitor is also used for its timed waits.
   */
  public Thread waitThread = null;

  /**
   * Each field is set in its own class-lock block, so another thread can see a partly reset
   * instance between blocks. The map must be replaced before sdkInitializedAt is written and
   * before the worker threads start.
   */
  public static void init(Context context, Future<NetworkCheckResult> future) {
    synchronized(DeviceDataCollector.class) {
      // Clearing the flag makes the next collectDeviceInfo call redo the one-time block against
      // the new map.
      DeviceDataCollector.instance.initialized = false;
    }

    synchronized(DeviceDataCollector.class) {
      DeviceDataCollector.instance.detector = new MockLocationDetector();
    }

    synchronized(DeviceDataCollector.class) {
      DeviceDataCollector.instance.context = context;
    }

    synchronized(DeviceDataCollector.class) {
      DeviceDataCollector.instance.scanFuture = future;
    }

    synchronized(DeviceDataCollector.class) {
      // The fresh map drops every value gathered or submitted since an earlier init.
      DeviceDataCollector.instance.data = new TreeMap();
    }

    synchronized(DeviceDataCollector.class) {
      DeviceDataCollector.instance.data.put("sdkInitializedAt", DataUtils.now().toString());
    }

    synchronized(DeviceDataCollector.class) {
      // This thread is not kept in any field, so submit never waits for it; only collectThread is
      // waited on.
      Thread thread = DeviceDataCollector.instance.newThread(new CollectDataTask());
      thread.start();
    }

    synchronized(DeviceDataCollector.class) {
      // Stored so submit can check isAlive before starting the submit thread.
      DeviceDataCollector.instance.collectThread = DeviceDataCollector.instance.newThread(new BackgroundTask());
      DeviceDataCollector.instance.collectThread.start();
    }

    // Auto-submit happens only when options exist and the flag is set; submitData is called with
    // null.
    if (MobileIntelligence.getOptions() != null && MobileIntelligence.getOptions().shouldAutoSubmitOnInit) {
      MobileIntelligence.submitData(null);
    }

  }

  /**
   * Fills the map in two phases. The first, guarded by initialized, gathers values once per init;
   * if anything in it throws, the error is reported and the method returns before the second
   * phase. The second phase runs on every call and refreshes battery, network, sensor and other
   * values; a throw there stops the remaining collectors but keeps what was already stored.
   */
  public static void collectDeviceInfo(DeviceDataCollector instance) {
    try {
      if (!instance.initialized) {
        // Set before the work, so a failure partway still counts as done and the block is not
        // retried until init clears the flag.
        instance.initialized = true;
        String country = Locale.getDefault().getCountry();
        synchronized(instance) {
          DataUtils.put("country", country, instance.data);
        }

        // toLanguageTag needs API 21; older versions store only the language code, e.g. en instead
        // of en-US.
        String language = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Locale.getDefault().toLanguageTag() : Locale.getDefault().getLanguage();
        synchronized(instance) {
          DataUtils.put("language", language, instance.data);
        }

        String timezone = TimeZone.getDefault().getID();
        synchronized(instance) {
          DataUtils.put("timezone", timezone, instance.data);
        }

        String androidId = getAndroidId(instance.context);
        synchronized(instance) {
          DataUtils.put("androidId", androidId, instance.data);
        }

        synchronized(instance) {
          DataUtils.put("sdkVersion", "1.2.26", instance.data);
        }

        synchronized(instance) {
          DataUtils.put("sdkType", "release", instance.data);
        }

        String appVersion;
        try {
          // On a lookup failure an empty string is stored, so the key is still present.
          appVersion = instance.context.getPackageManager().getPackageInfo(instance.context.getPackageName(), 0).versionName;
        } catch (Exception e) {
          MobileIntelligence.reportError(e);
          appVersion = "";
        }

        synchronized(instance) {
          DataUtils.put("appVersion", appVersion, instance.data);
        }

        String appName;
        try {
          // The package name itself is stored under appName; a failure stores an empty string.
          appName = instance.context.getPackageManager().getPackageInfo(instance.context.getPackageName(), 0).packageName;
        } catch (Exception e) {
          MobileIntelligence.reportError(e);
          appName = "";
        }

        synchronized(instance) {
          DataUtils.put("appName", appName, instance.data);
        }

        synchronized(instance) {
          DataUtils.put("osVersion", android.os.Build.VERSION.SDK_INT, instance.data);
        }

        instance.detectEmulator();
        instance.collectRootInfo();
        // Total bytes are block size times block count, e.g. 4096 × 1,000,000 gives 4,096,000,000,
        // stored under the blockCount key.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        long totalBlocks = statFs.getBlockCount();
        long totalBytes = blockSize * totalBlocks;
        synchronized(instance) {
          DataUtils.put("blockCount", totalBytes, instance.data);
        }

        // The telephony hardware feature flag is stored under sms.
        boolean sms = instance.context.getPackageManager().hasSystemFeature("android.hardware.telephony");
        synchronized(instance) {
          DataUtils.put("sms", sms, instance.data);
        }

        String guid = UuidProvider.get(instance.context);
        synchronized(instance) {
          DataUtils.put("uuid", guid, instance.data);
        }

        // The system property can be null when unset; the value goes to DataUtils.put as is.
        String userAgent = System.getProperty("http.agent");
        synchronized(instance) {
          DataUtils.put("userAgent", userAgent, instance.data);
        }

        String installerPackageName = instance.context.getPackageManager().getInstallerPackageName(instance.context.getPackageName());
        synchronized(instance) {
          DataUtils.put("installerPackageName", installerPackageName, instance.data);
        }

        // First non-loopback IPv4 address, or null when there is none.
        String ipv4 = instance.getIpAddress(false);
        synchronized(instance) {
          DataUtils.put("ipv4", ipv4, instance.data);
        }

        String ipv6 = instance.getIpAddress(true);
        synchronized(instance) {
          DataUtils.put("ipv6", ipv6, instance.data);
        }

        // Reads the manifest debuggable flag, which is independent of whether a debugger is
        // attached.
        boolean isDebuggable = (instance.context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        synchronized(instance) {
          DataUtils.put("debuggable", isDebuggable, instance.data);
        }

        boolean isDebuggerConnected = Debug.isDebuggerConnected();
        synchronized(instance) {
          DataUtils.put("detectDebugger", isDebuggerConnected, instance.data);
        }

        long time = Debug.threadCpuTimeNanos();

        // Busy loop whose CPU time grows noticeably when a debugger slows the thread
        for(int i = 0; i < 1000000; ++i) {
          ;
        }

        // Threshold is 10,000,000 ns, i.e. 10 ms of thread CPU time; a start of 5,000,000 and an
        // end of 17,000,000 gives 12 ms and sets the flag.
        boolean isThreadSlowedByDebugger = Debug.threadCpuTimeNanos() - time >= 10000000L;
        synchronized(instance) {
          DataUtils.put("detectDebuggerSlowedThread", isThreadSlowedByDebugger, instance.data);
        }

        instance.collectSignatures();
        instance.collectAdvertisingId();
        // MediaDrm.getPropertyByteArray needs API 18.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          try {
            // Widevine DRM scheme UUID
            UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
            MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] wideVineId = wvDrm.getPropertyByteArray("deviceUniqueId");
            // Released right after reading, before any encoding, so the DRM object is not held
            // longer than needed.
            wvDrm.release();
            StringBuilder sb = new StringBuilder();

            for (byte element : wideVineId) {
              // Masking makes negative bytes positive, e.g. -1 becomes 255; single hex digits get
              // a leading zero, so 10 becomes 0a and 255 stays ff.
              int v = element & 255;
              if (Integer.toHexString(v).length() == 1) {
                sb.append("0");
              }

              sb.append(Integer.toHexString(v));
            }

            String wideVineEncodedId = sb.toString();
            synchronized(instance) {
              DataUtils.put("mediaDrm", wideVineEncodedId, instance.data);
            }
          } catch (Throwable ignored) {
            ;
          }
        }

      }
    } catch (Throwable e) {
      // A failure in the one-time block skips the whole second phase for this call.
      MobileIntelligence.reportError(e);
      return;
    }

    try {
      IntentFilter ifilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
      // Registering a null receiver returns the current sticky battery intent without keeping a
      // receiver registered.
      Intent batteryStatus = instance.context.registerReceiver(null, ifilter);
      // A missing extra yields -1, which counts as not charging.
      int status = batteryStatus.getIntExtra("status", -1);
      // A full battery counts as charging.
      boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
      synchronized(instance) {
        DataUtils.put("isCharging", isCharging, instance.data);
      }

      instance.collectWifi();
      instance.collectBattery();
      instance.collectLocatorData();
      instance.collectProxy();
      instance.collectVpn();
      instance.collectMockGps();
      instance.collectTelephony();
      instance.collectOpenPorts();
      instance.collectSystemSettings();
      // The default input method id is cut to the part after its last dot, e.g.
      // com.example.ime/.LatinIme becomes LatinIme; a value with no dot, or ending in one, is kept
      // whole.
      String ime = Settings.Secure.getString(instance.context.getContentResolver(), "default_input_method");
      int lastDot = ime.lastIndexOf(".");
      if (lastDot >= 0 && lastDot + 1 < ime.length()) {
        ime = ime.substring(lastDot + 1);
      }

      synchronized(instance) {
        DataUtils.put("ime", ime, instance.data);
      }

      // Behaviour logs are read only when options exist and enable them; otherwise none of the T
      // keys are written here.
      boolean enableBB = false;
      if (MobileIntelligence.getOptions() != null) {
        enableBB = MobileIntelligence.getOptions().enableBehaviorBiometrics;
      }

      if (enableBB) {
        BehaviorBiometrics biometrics;
        // The singleton is read under its class lock, and its logs are then joined under the
        // object's own lock.
        synchronized(BehaviorBiometrics.class) {
          biometrics = BehaviorBiometrics.instance;
        }

        String textInput;
        synchronized(biometrics) {
          // Log entries are joined with a bar, e.g. entries a and b give a|b.
          textInput = DataUtils.join("|", biometrics.textInputLog);
        }

        synchronized(instance) {
          DataUtils.put("TTEXTINPUT", textInput, instance.data);
        }

        synchronized(BehaviorBiometrics.class) {
          biometrics = BehaviorBiometrics.instance;
        }

        String tinputFocus;
        synchronized(biometrics) {
          tinputFocus = DataUtils.join("|", biometrics.inputFocusLog);
        }

        synchronized(instance) {
          DataUtils.put("TINPUTFOCUS", tinputFocus, instance.data);
        }

        instance.collectTouchInfo();
        synchronized(BehaviorBiometrics.class) {
          biometrics = BehaviorBiometrics.instance;
        }

        // autofillData is called without holding the biometrics lock, unlike the log joins above.
        String autoFill = biometrics.autofillData();

        synchronized(instance) {
          DataUtils.put("TAUTOFILL", autoFill, instance.data);
        }
      }

      instance.collectGsfId();
      instance.collectCameras();
      // reqGlEsVersion packs the major version in the high 16 bits and the minor in the low 16, so
      // 3.2 is 0x30002 and is stored as the text 30002.
      String openGLESVersion = Integer.toHexString(((ActivityManager)instance.context.getSystemService("activity")).getDeviceConfigurationInfo().reqGlEsVersion);
      synchronized(instance) {
        DataUtils.put("OpenGLESVersion", openGLESVersion, instance.data);
      }

      instance.collectFingerprintInfo();
      instance.collectMediaCodecs();
      instance.collectSecurityInfo();
      instance.collectSensors();
      instance.collectCpuInfo();
      instance.collectRingtone();
      instance.collectMemoryInfo();
      instance.collectInputDevices();
      instance.collectScreenResolution();
      instance.collectBuildInfo();
      // Boot time is now minus elapsed time since boot, e.g. a clock of 1,000,000 ms and 300,000
      // ms since boot give 700,000 ms.
      Date bootTime = DateUtils.copy(new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime()));
      synchronized(instance) {
        DataUtils.put("bootTime", bootTime, instance.data);
      }
    } catch (Throwable e) {
      MobileIntelligence.reportError(e);
    }

  }

  /**
   * Copies a callback map into data, taking the instance lock once per entry rather than for the
   * whole map.
   */
  private void putEntries(HashMap map) {
    for (String key : (Set<String>)map.keySet()) {
      Object value = map.get(key);
      synchronized(this) {
        DataUtils.put(key, value, this.data);
      }
    }

  }

  /**
   * Callback target for EmulatorDetector; writes both the verdict and the signal text, replacing
   * any isEmulator written earlier in detectEmulator.
   */
  private void putEmulatorInfo(boolean isEmulator, String signals) {
    synchronized(this) {
      DataUtils.put("isEmulator", isEmulator, this.data);
    }

    synchronized(this) {
      DataUtils.put("emulatorDetectorSignals", signals, this.data);
    }

  }

  /**
   * Probes a port by binding a TCP server socket and then a UDP socket on it; reaching return
   * false means both binds worked, so the port counts as free. Any socket or I/O exception,
   * whatever its cause, falls through to return true.
   */
  public static boolean isPortInUse(int port) {
    ServerSocket ss = null;
    DatagramSocket ds = null;

    try {
      ss = new ServerSocket(port);
      ss.setReuseAddress(true);
      ds = new DatagramSocket(port);
      ds.setReuseAddress(true);
      return false;
    } catch (SocketException e) {
      ;
    } catch (IOException e) {
      ;
    } finally {
      // The finally block closes whichever sockets were opened, on both the free and the busy
      // path, so the probe does not keep the port bound.
      if (ds != null) {
        ds.close();
      }

      if (ss != null) {
        try {
          ss.close();
        } catch (IOException ignored) {
          ;
        }
      }

    }

    return true;
  }

  /**
   * A null, empty or listed value falls back to Installation.id. If that throws, null is returned.
   */
  public static String getAndroidId(Context context) {
    // Lower-casing before the comparison makes the listed value match in any letter case.
    String result = Settings.Secure.getString(context.getContentResolver(), "android_id");
    if (result == null || result.isEmpty() || result.toLowerCase(Locale.ROOT).contentEquals("9774d56d682e549c")) {
      try {
        result = Installation.id(context);
      } catch (RuntimeException e) {
        return null;
      }
    }

    return result;
  }

  // Stores a CRC32 checksum over selected collected values under "sdDt"
  public static void computeChecksum(DeviceDataCollector dc) {
    // requestTime is refreshed and any old sdDt removed before hashing, so the checksum covers the
    // current time and the counted map size leaves out a stale sdDt.
    synchronized(dc) {
      dc.data.put("requestTime", DataUtils.now().toString());
      dc.data.remove("sdDt");
    }

    try {
      // Seventeen fields in a fixed order feed the checksum; an absent key gives an empty string
      // but keeps its comma slot, e.g. three absent values in a row give ,,. Any value that is not
      // a String makes the cast in get throw, which the catch reports, leaving sdDt unset.
      String digestParts = TextUtils.join(",", new String[]{dc.get("ipv6"), dc.get("debuggable"), dc.get("isRooted"), dc.get("detectDebugger"), dc.get("country"), dc.get("isEmulator"), dc.get("vpn"), dc.get("proxy"), String.valueOf(dc.data.size()), dc.get("model"), dc.get("detectDebuggerSlowedThread"), dc.get("mockgps"), dc.get("ipv4"), dc.get("sdkInitializedAt"), dc.get("appName"), dc.get("signatures"), dc.get("requestTime")});
      CRC32 checksum = new CRC32();
      // getBytes uses the platform default charset, so the checksum depends on it for non-ASCII
      // values.
      checksum.update(digestParts.getBytes());
      long value = Math.abs(checksum.getValue());
      synchronized(dc) {
        DataUtils.put("sdDt", value, dc.data);
      }
    } catch (Throwable e) {
      MobileIntelligence.reportError(e);
    }

  }

  /**
   * Wraps the task in RunnableAdapter, so a WrappedException's cause is rethrown as an Error and
   * any other Throwable is reported instead of escaping the thread.
   */
  public final Thread newThread(DeviceDataCollector.ThrowingRunnable throwingRunnable) {
    return new Thread(new RunnableAdapter(throwingRunnable));
  }

  /**
   * A stored ssid equal to the listed name marks the device as an emulator at once; the detector's
   * callback then writes its own verdict and signals, replacing that value whenever it runs.
   */
  public final void detectEmulator() {
    try {
      // The containsKey check avoids a null cast; a stored ssid that is not a String makes the
      // cast throw into the catch.
      if (this.data.containsKey("ssid") && ((String)this.data.get("ssid")).equals("BlueStacks")) {
        synchronized(this) {
          DataUtils.put("isEmulator", Boolean.TRUE, this.data);
        }
      }

      (new EmulatorDetector(this.context)).detect((isEmulator, signals) -> {
        this.putEmulatorInfo(isEmulator, signals);
      });
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
    }

  }

  /**
   * fingerPrintSensor gets one of four values: old_os below API 23, not supported when the manager
   * is missing or has no hardware, none enrolled, or supported.
   */
  public final void collectFingerprintInfo() {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      FingerprintManager fingerprintManager = (FingerprintManager)this.context.getSystemService("fingerprint");
      if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
        if (!fingerprintManager.hasEnrolledFingerprints()) {
          synchronized(this) {
            DataUtils.put("fingerPrintSensor", "none enrolled", this.data);
          }
        } else {
          synchronized(this) {
            DataUtils.put("fingerPrintSensor", "supported", this.data);
          }
        }
      } else {
        synchronized(this) {
          DataUtils.put("fingerPrintSensor", "not supported", this.data);
        }
      }
    } else {
      synchronized(this) {
        DataUtils.put("fingerPrintSensor", "old_os", this.data);
      }
    }

    // canAuthenticate without arguments needs API 29; each later branch queries it again rather
    // than reusing the first result.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      BiometricManager biometricManager = (BiometricManager)this.context.getSystemService("biometric");
      // Any other result leaves the key unset.
      int ableToAuthenticate = biometricManager.canAuthenticate();
      if (ableToAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
        synchronized(this) {
          DataUtils.put("biometricSensorSupported", "supported", this.data);
        }
      } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
        synchronized(this) {
          DataUtils.put("biometricSensorSupported", "no hardware", this.data);
        }
      } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
        synchronized(this) {
          DataUtils.put("biometricSensorSupported", "hardware not available", this.data);
        }
      } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
        synchronized(this) {
          DataUtils.put("biometricSensorSupported", "none enrolled", this.data);
        }
      }
    } else {
      synchronized(this) {
        DataUtils.put("biometricSensorSupported", "old_os", this.data);
      }
    }

  }

  /**
   * Queries the gservices content provider with android_id as the selection argument; column 1
   * holds the id as decimal text, stored in hex, e.g. 255 becomes ff.
   */
  public final void collectGsfId() {
    DeviceDataCollector instance;
    Cursor cursor;
    Uri gservicesUri = Uri.parse("content://com.google.android.gsf.gservices");
    String[] params = new String[]{"android_id"};

    try {
      synchronized(DeviceDataCollector.class) {
        // Reads the singleton's context rather than this one's; they are the same object when
        // called on the singleton.
        instance = DeviceDataCollector.instance;
      }

      cursor = instance.context.getContentResolver().query(gservicesUri, null, null, params, null);
      String stringId;
      if (cursor != null) {
        // At least two columns are needed because the value is read from index 1; an empty cursor
        // or fewer columns just closes it.
        if (cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
          try {
            // parseLong rejects null, empty or non-numeric text with NumberFormatException, which
            // is reported and leaves gsfId unset.
            stringId = Long.toHexString(Long.parseLong(cursor.getString(1)));
            cursor.close();
            synchronized(this) {
              DataUtils.put("gsfId", stringId, this.data);
            }
          } catch (NumberFormatException e) {
            MobileIntelligence.reportError(e);
            cursor.close();
          }

          // Returns after handling the first row whether or not parsing worked; the cursor was
          // closed on both paths.
          return;
        }

        cursor.close();
      }

    } catch (Exception e) {
      MobileIntelligence.reportError(e);
    }
  }

  /**
   * Maps each input device name to its vendor id as text on API 19+, or NA on older versions;
   * devices sharing a name collapse into one entry, the later one winning.
   */
  public final void collectInputDevices() {
    InputManager im = (InputManager)this.context.getSystemService("input");
    HashMap<String, String> inputDevicesName = new HashMap<>();
    int[] deviceIds = im.getInputDeviceIds();

    for (int deviceId : deviceIds) {
      InputDevice inputDevice = im.getInputDevice(deviceId);
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        inputDevicesName.put(inputDevice.getName(), new StringBuilder("").append(inputDevice.getVendorId()).toString());
      } else {
        inputDevicesName.put(inputDevice.getName(), "NA");
      }
    }

    JSONObject inputObject = new JSONObject(inputDevicesName);
    synchronized(this) {
      // Stored as a JSONObject rather than its text, unlike the values written through putJson.
      DataUtils.put("inputDevices", inputObject, this.data);
    }

  }

  /**
   * Without a context this reports false. API 18+ asks the detector, false when none is set; older
   * versions read the mock_location setting, where any value other than 0 counts as enabled.
   */
  public final boolean isMockLocationEnabled() {
    if (this.context == null) {
      return false;
    } else {
      boolean isMock = false;
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        if (this.detector != null) {
          isMock = this.detector.isMockEnabled();
        }
      } else {
        isMock = !Settings.Secure.getString(this.context.getContentResolver(), "mock_location").equals("0");
      }

      return isMock;
    }
  }

  /**
   * The detector runs with the singleton's context, and whatever map its callback delivers is
   * merged through putEntries whenever the callback fires.
   */
  public final void collectLocatorData() {
    try {
      MockLocationDetector locationDetector = this.detector;
      DeviceDataCollector instance;
      synchronized(DeviceDataCollector.class) {
        instance = DeviceDataCollector.instance;
      }

      locationDetector.start(instance.context, (map) -> {
        this.putEntries(map);
      });
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
    }

  }

  /**
   * The count includes every codec, decoders too, but MIME types are listed only from encoders; a
   * type offered by several encoders appears once per encoder.
   */
  public final void collectMediaCodecs() {
    int count = MediaCodecList.getCodecCount();
    synchronized(this) {
      DataUtils.put("mediaCodecsCount", count, this.data);
    }

    JSONArray array = new JSONArray();

    for(int i = 0; i < count; ++i) {
      MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
      if (info.isEncoder()) {
        String[] types = info.getSupportedTypes();

        for(int j = 0; j < types.length; ++j) {
          array.put(types[j]);
        }
      }
    }

    synchronized(this) {
      DataUtils.put("mediaCodecsSupported", array, this.data);
    }

  }

  /**
   * Null memory info stores only the Not Available status. Internal storage needs a non-null
   * external files dir; the external StatFs is looked up separately, and each pair of storage keys
   * is written only when its StatFs exists.
   */
  public final void collectMemoryInfo() {
    MemoryStorageInfo msi = new MemoryStorageInfo();
    ActivityManager.MemoryInfo mi = msi.getMemoryInfo(this.context);
    if (mi != null) {
      synchronized(this) {
        DataUtils.put("memoryInfoStatus", "Available", this.data);
      }

      long totalMem = mi.totalMem;
      synchronized(this) {
        DataUtils.put("totalMemory", totalMem, this.data);
      }

      long availableMem = mi.availMem;
      synchronized(this) {
        DataUtils.put("availableMemory", availableMem, this.data);
      }

      boolean lowMem = mi.lowMemory;
      synchronized(this) {
        DataUtils.put("lowMemory", lowMem, this.data);
      }

      File intDir = this.context.getExternalFilesDir(null);
      StatFs statFs;
      if (intDir != null) {
        statFs = new StatFs(intDir.getPath());
        long totalIntStorage = msi.getTotalInternalStorage(statFs);
        synchronized(this) {
          DataUtils.put("totalInternalStorage", totalIntStorage, this.data);
        }

        long unusedIntStorage = msi.getUnusedInternalStorage(statFs);
        synchronized(this) {
          DataUtils.put("unusedInternalStorage", unusedIntStorage, this.data);
        }
      }

      statFs = msi.getExternalStatFs(this.context, intDir);
      if (statFs != null) {
        long totalExtStorage = msi.getTotalExternalStorage(statFs);
        synchronized(this) {
          DataUtils.put("totalExternalStorage", totalExtStorage, this.data);
        }

        long unusedExtStorage = msi.getUnusedExternalStorage(statFs);
        synchronized(this) {
          DataUtils.put("unusedExternalStorage", unusedExtStorage, this.data);
        }
      }

    } else {
      synchronized(this) {
        DataUtils.put("memoryInfoStatus", "Not Available", this.data);
      }

    }
  }

  /**
   * i, r and the permission key are empty arrays; only isAllowMockLocation carries a value. The
   * object is stored as JSON text.
   */
  public final void collectMockGps() {
    JSONObject mockgps = new JSONObject();

    try {
      mockgps.put("i", new JSONArray());
      mockgps.put("r", new JSONArray());
      mockgps.put("isAllowMockLocation", this.isMockLocationEnabled());
      mockgps.put("android.permission.ACCESS_MOCK_LOCATION", new JSONArray());
    } catch (JSONException e) {
      MobileIntelligence.reportError(e);
    }

    this.putJson("mockgps", mockgps);
  }

  /**
   * detectUserProxy holds the proxy details, or is absent from the object when getProxyInfo
   * returns null, because JSONObject.put with a null value removes the key. iProxy and rProxy are
   * written as empty strings.
   */
  public final void collectProxy() {
    JSONObject proxy = new JSONObject();

    try {
      proxy.put("d", new JSONArray());
      proxy.put("g", new JSONArray());
      proxy.put("detectUserProxy", this.getProxyInfo());
    } catch (JSONException e) {
      MobileIntelligence.reportError(e);
    }

    this.putJson("proxy", proxy);
    synchronized(this) {
      DataUtils.put("iProxy", "", this.data);
    }

    synchronized(this) {
      DataUtils.put("rProxy", "", this.data);
    }

  }

  /**
   * Waits at most five seconds for the network check; interruption, failure or timeout fall back
   * to NetworkCheckResult.defaultResult. netstat output is read only when connected and below API
   * 29, otherwise the line list stays empty and each port is judged by isPortInUse alone.
   */
  public final void collectOpenPorts() {
    JSONObject ports = new JSONObject();
    Map<String, String> portNet = new HashMap<>();
    ArrayList<String> lineOfPort = new ArrayList<>();
    NetworkCheckResult result;

    try {
      result = this.scanFuture.get(5L, TimeUnit.SECONDS);
    } catch (InterruptedException | ExecutionException e) {
      result = NetworkCheckResult.defaultResult();
    } catch (TimeoutException e) {
      result = NetworkCheckResult.defaultResult();
    }

    if (result.connected) {
      try {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          Process process = Runtime.getRuntime().exec("netstat -an");
          process.getOutputStream().close();
          BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

          String line;
          while((line = in.readLine()) != null) {
            lineOfPort.add(line);
          }

          in.close();
          process.destroy();
        }
      } catch (IOException e) {
        MobileIntelligence.reportError(e);
      }
    }

    int[] watchedPorts = new int[]{80, 443, 500, 1701, 1723, 3389, 5938, 6568, 7070};

    for (int port : watchedPorts) {
      boolean isUsed = false;
      Iterator<String> it = lineOfPort.iterator();

      // A port counts as used if netstat shows an established connection on it
      while (it.hasNext()) {
        String stat = it.next();
        // A plain substring test, so :80 also matches a line showing :8080; the line counts only
        // if it also says ESTABLISHED.
        if (stat.contains(String.format(Locale.US, ":%d", port)) && stat.contains("ESTABLISHED")) {
          isUsed = true;
          break;
        }
      }

      if (!isUsed) {
        // The local bind probe runs only for ports not already matched in the netstat lines.
        isUsed = isPortInUse(port);
      }

      String stat;
      if (isUsed) {
        stat = "used";
      } else {
        stat = "unused";
      }

      // Each key is the port as text, e.g. 443 maps to used or unused.
      DataUtils.put(String.valueOf(port), stat, portNet);
    }

    try {
      ports.put("asp", "");
      ports.put("d", new JSONArray());
      ports.put("g", new JSONArray());
      ports.put("ports", new JSONObject(portNet));
    } catch (JSONException e) {
      MobileIntelligence.reportError(e);
    }

    // The same port map is stored twice: nested inside remote with empty placeholder fields, and
    // alone under ports.
    this.putJson("remote", ports);
    this.putJson("ports", new JSONObject(portNet));
    synchronized(this) {
      DataUtils.put("iRS", "", this.data);
    }

    synchronized(this) {
      DataUtils.put("rRS", "", this.data);
    }

  }

  /**
   * A SecurityException mentioning WRITE_SETTINGS, or one with no message, is dropped silently and
   * leaves ringtone unset; other SecurityExceptions are reported. Any other exception is reported
   * and stores an empty title.
   */
  public final void collectRingtone() {
    try {
      Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(this.context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
      Ringtone ringtone = RingtoneManager.getRingtone(this.context, soundUri);
      String ringtoneTitle = ringtone.getTitle(this.context);
      synchronized(this) {
        DataUtils.put("ringtone", ringtoneTitle, this.data);
      }
    } catch (SecurityException e) {
      if (e.getMessage() != null && !e.getMessage().contains("WRITE_SETTINGS")) {
        MobileIntelligence.reportError(e);
      }
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
      synchronized(this) {
        DataUtils.put("ringtone", "", this.data);
      }
    }

  }

  /**
   * Returns at once if isRooted is already in the map, so root detection runs at most once per
   * map. The detector's details are merged key by key after the verdict.
   */
  public final void collectRootInfo() {
    try {
      if (this.data.containsKey("isRooted")) {
        return;
      }

      RootDetector rootDetector = new RootDetector();
      Boolean isRooted = rootDetector.isRooted();
      synchronized(this) {
        DataUtils.put("isRooted", isRooted, this.data);
      }

      for (Map.Entry<String, Object> entry : rootDetector.getDetails().entrySet()) {
        String k = entry.getKey();
        Object v = entry.getValue();
        synchronized(this) {
          DataUtils.put(k, v, this.data);
        }
      }
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
    }

  }

  public final void collectScreenResolution() {
    int width = this.context.getResources().getDisplayMetrics().widthPixels;
    int height = this.context.getResources().getDisplayMetrics().heightPixels;
    // Height comes first, e.g. a display 1080 wide and 2400 tall gives 2400x1080.
    String resolution = "" + height + "x" + width;
    synchronized(this) {
      DataUtils.put("screenResolution", resolution, this.data);
    }

  }

  public final void collectSensors() {
    SensorManager sensorManager = (SensorManager)this.context.getSystemService("sensor");
    List<String> sensorsArr = new ArrayList<>();

    // Each entry is name and vendor joined by a comma; sorting makes the stored order independent
    // of the order the system reports.
    for (Sensor s : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
      sensorsArr.add(s.getName() + ", " + s.getVendor());
    }

    Collections.sort(sensorsArr);
    JSONArray sensorsArray = new JSONArray();

    for (String sensor : sensorsArr) {
      sensorsArray.put(sensor);
    }

    synchronized(this) {
      DataUtils.put("sensors", sensorsArray, this.data);
    }

  }

  /**
   * A setting that is absent reads as null and is then left out of the JSON object. The whole
   * object is stored as text under setting.
   */
  public final void collectSystemSettings() {
    JSONObject settings = new JSONObject();

    try {
      int sdkVersion = android.os.Build.VERSION.SDK_INT;
      // The first four keys are added only on API 17+, device_name only on API 25+.
      if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        settings.put("http_proxy", this.getSystemSetting("http_proxy"));
        settings.put("stay_on_while_plugged_in", this.getSystemSetting("stay_on_while_plugged_in"));
        settings.put("use_google_mail", this.getSystemSetting("use_google_mail"));
        settings.put("wait_for_debugger", this.getSystemSetting("wait_for_debugger"));
      }

      if (sdkVersion >= Build.VERSION_CODES.N_MR1) {
        settings.put("device_name", this.getSystemSetting("device_name"));
      }

      settings.put("install_non_market_apps", this.getGlobalSetting("install_non_market_apps"));
      settings.put("bluetooth_name", this.getGlobalSetting("bluetooth_name"));
      settings.put("adb_enabled", this.getSystemSetting("adb_enabled"));
      settings.put("transition_animation_scale", this.getSystemSetting("transition_animation_scale"));
      settings.put("development_settings_enabled", this.getSystemSetting("development_settings_enabled"));
      settings.put("data_roaming", this.getSystemSetting("data_roaming"));
      settings.put("accessibility_enabled", this.getGlobalSetting("accessibility_enabled"));
      settings.put("default_input_method", this.getGlobalSetting("default_input_method"));
      settings.put("rtt_calling_mode", this.getGlobalSetting("rtt_calling_mode"));
      settings.put("font_scale", this.getSystemSetting("font_scale"));
      settings.put("screen_off_timeout", this.getSystemSetting("screen_off_timeout"));
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
    }

    String settingValue = settings.toString();
    synchronized(this) {
      DataUtils.put("setting", settingValue, this.data);
    }

  }

  /**
   * Each signing certificate is hashed and Base64-encoded; the finally block stores the list even
   * if the lookup fails, so signatures may be empty or partial.
   */
  public final void collectSignatures() {
    ArrayList<String> signatureList = new ArrayList<>();

    try {
      // "SHA" selects SHA-1.
      for (Signature signature : this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        // Base64.DEFAULT ends the output with a newline, which the replace strips.
        signatureList.add(Base64.encodeToString(md.digest(), Base64.DEFAULT).replaceAll("(\r\n|\n)", ""));
      }
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
    } finally {
      synchronized(this) {
        DataUtils.put("signatures", signatureList, this.data);
      }

    }

  }

  public final void collectTelephony() {
    JSONObject telephony = new JSONObject();
    TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService("phone");

    try {
      // Each SIM field defaults to an empty string if its getter throws, and that error is
      // reported.
      String simState = "";

      try {
        simState = String.valueOf(telephonyManager.getSimState());
      } catch (Exception e) {
        MobileIntelligence.reportError(e);
      }

      telephony.put("simState", simState);

      String simCountryIso = "";

      try {
        simCountryIso = String.valueOf(telephonyManager.getSimCountryIso());
      } catch (Exception e) {
        MobileIntelligence.reportError(e);
      }

      telephony.put("simCountryIso", simCountryIso);

      String simOperatorName = "";

      try {
        simOperatorName = String.valueOf(telephonyManager.getSimOperatorName());
      } catch (Exception e) {
        MobileIntelligence.reportError(e);
      }

      telephony.put("simOperatorName", simOperatorName);
      String networkOperator = telephonyManager.getNetworkOperator();
      // The operator code splits into the first three characters as mcc and the rest as mnc, e.g.
      // 310260 gives 310 and 260; codes of three characters or fewer are skipped.
      if (networkOperator != null && networkOperator.length() > 3) {
        telephony.put("mcc", networkOperator.substring(0, 3));
        telephony.put("mnc", networkOperator.substring(3));
      }
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
    }

    String phoneType = null;
    int phoneTypeInt = telephonyManager.getPhoneType();
    // Any other type leaves phoneType null, which keeps it out of the object.
    switch(phoneTypeInt) {
    case TelephonyManager.PHONE_TYPE_GSM:
      phoneType = "gsm";
      break;
    case TelephonyManager.PHONE_TYPE_CDMA:
      phoneType = "cdma";
    }

    try {
      telephony.put("phoneType", phoneType);
    } catch (JSONException e) {
      MobileIntelligence.reportError(e);
    }

    // Cell details need API 18+ and the coarse location permission. Each GSM or LTE cell
    // overwrites the same keys, so the last matching cell wins; an LTE cell after a GSM one leaves
    // the GSM lac beside the LTE tac.
    if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && DataUtils.hasPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION")) {
      List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
      if (cellInfo != null) {
        for(int i = 0; i < cellInfo.size(); ++i) {
          try {
            CellInfo info = cellInfo.get(i);
            if (info instanceof CellInfoGsm) {
              CellSignalStrengthGsm gsm = ((CellInfoGsm)info).getCellSignalStrength();
              CellIdentityGsm identityGsm = ((CellInfoGsm)info).getCellIdentity();
              telephony.put("cellId", identityGsm.getCid());
              telephony.put("lac", identityGsm.getLac());
              telephony.put("dbm", gsm.getDbm());
            } else if (info instanceof CellInfoLte) {
              CellSignalStrengthLte lte = ((CellInfoLte)info).getCellSignalStrength();
              CellIdentityLte identityLte = ((CellInfoLte)info).getCellIdentity();
              telephony.put("cellId", identityLte.getCi());
              telephony.put("tac", identityLte.getTac());
              telephony.put("dbm", lte.getDbm());
            }
          } catch (Exception e) {
            MobileIntelligence.reportError(e);
          }
        }
      }
    }

    synchronized(this) {
      DataUtils.put("telephony", telephony, this.data);
    }

  }

  /**
   * The touch log is read under the tracker's lock and stored only when it is not null.
   */
  public final void collectTouchInfo() {
    TouchTracker touchTracker;
    synchronized(TouchTracker.class) {
      touchTracker = TouchTracker.instance;
    }

    StringBuilder touchLog;
    synchronized(touchTracker) {
      touchLog = touchTracker.touchLog;
    }

    if (touchLog != null) {
      synchronized(this) {
        DataUtils.put("TTOUCH", touchLog, this.data);
      }
    }

  }

  /**
   * n gets the interface kind from getVpnType; a null result removes the key from the object.
   */
  public final void collectVpn() {
    JSONObject vpn = new JSONObject();

    try {
      vpn.put("d", new JSONArray());
      vpn.put("g", new JSONArray());
      vpn.put("n", this.getVpnType());
    } catch (JSONException e) {
      MobileIntelligence.reportError(e);
    }

    this.putJson("vpn", vpn);
  }

  /**
   * Runs only with ACCESS_WIFI_STATE; quotes are stripped from the SSID, e.g. "Home" in quotes
   * becomes Home.
   */
  public final void collectWifi() {
    if (DataUtils.hasPermission(this.context, "android.permission.ACCESS_WIFI_STATE")) {
      WifiManager manager = (WifiManager)this.context.getSystemService("wifi");
      WifiInfo info = manager.getConnectionInfo();
      String ssid = info.getSSID().trim().replace("\"", "");
      synchronized(this) {
        DataUtils.put("ssid", ssid, this.data);
      }

      String bssid = info.getBSSID();
      synchronized(this) {
        DataUtils.put("bssid", bssid, this.data);
      }

      String address = "";

      try {
        List<NetworkInterface> interfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());

        // Only interfaces named wlan0 are examined; a null hardware address ends the search with
        // an empty result.
        for (NetworkInterface intf : interfaceList) {
          if (!intf.getName().equalsIgnoreCase("wlan0")) {
            continue;
          }

          byte[] mac = intf.getHardwareAddress();
          if (mac == null) {
            break;
          }

          StringBuilder buf = new StringBuilder();

          for (byte aMacAddr : mac) {
            // Bytes are written in hex without zero padding, e.g. 0x0A becomes a, and the trailing
            // colon is removed after the loop; bytes 2,0,0,0,0,0 give 2:0:0:0:0:0, which is why
            // both spellings are checked.
            buf.append(Integer.toHexString(aMacAddr & 255) + ":");
          }

          if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
          }

          address = buf.toString();
          // Placeholder address reported when the real MAC is hidden
          if (!address.equals("02:00:00:00:00:00") && !address.equals("2:0:0:0:0:0")) {
            break;
          }

          // A placeholder address is cleared and the loop moves on to any further wlan0 entry.
          address = "";
        }
      } catch (Exception e) {
        MobileIntelligence.reportError(e);
        address = "";
      }

      synchronized(this) {
        DataUtils.put("mac", address, this.data);
      }

    }
  }

  /**
   * Returns the value cast to String, or an empty string when the key is absent; it takes no lock.
   */
  public final String get(String k) {
    String r = (String)this.data.get(k);
    return r != null ? r : "";
  }

  /**
   * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
   * one of the requested family, or null when none exists or on an error, which is only logged.
   */
  public final String getIpAddress(boolean useIPv6) {
    try {
      Enumeration<NetworkInterface> intFaces = NetworkInterface.getNetworkInterfaces();

      while(intFaces.hasMoreElements()) {
        NetworkInterface intf = intFaces.nextElement();
        Enumeration<InetAddress> addrs = intf.getInetAddresses();

        while(addrs.hasMoreElements()) {
          InetAddress addr = addrs.nextElement();
          if (!addr.isLoopbackAddress()) {
            if (useIPv6 && addr instanceof Inet6Address) {
              String hostAddress = addr.getHostAddress();
              // Drop the zone index suffix
              String[] parts = hostAddress.split("%");
              return parts.length > 0 ? parts[0] : hostAddress;
            }

            if (!useIPv6 && addr instanceof Inet4Address) {
              return addr.getHostAddress();
            }
          }
        }
      }
    } catch (Exception e) {
      Logger.warn(new StringBuilder("IP Address: ").append(e.toString()).toString());
    }

    return null;
  }

  public final void submit(Map<String, String> submitData, final MobileIntelligence.Callback<MobileIntelligence.SubmitResponse> callback) {
    // Caller values are merged first, so they reach the map even when a submission is already
    // running and no new thread starts.
    for (Map.Entry<String, String> entry : submitData.entrySet()) {
      String k = entry.getKey();
      Object v = entry.getValue();
      synchronized(this) {
        DataUtils.put(k, v, this.data);
      }
    }

    // While submitting is true the call only merges values; SubmitTask clears the flag when it
    // finishes.
    if (!this.submitting) {
      this.submitting = true;
      this.submitThread = new Thread(new DeviceDataCollector.SubmitTask(callback));
      if (this.collectThread != null) {
        if (!this.collectThread.isAlive()) {
          this.submitThread.start();
        } else {
          // Wait up to four seconds for the collecting thread before submitting
          this.waitThread = this.newThread(new DeviceDataCollector.ThrowingRunnable() {
            @Override
            public final void run() {
              int loopCount = 0;

              // The loop ends as soon as collectThread finishes; an interrupted wait still counts
              // toward the four rounds, and the submit thread starts either way.
              while(DeviceDataCollector.this.collectThread.isAlive()) {
                try {
                  // wait needs the monitor of waitThread, hence this block; each wait ends after a
                  // second, or earlier on interrupt or notify.
                  synchronized(DeviceDataCollector.this.waitThread) {
                    DeviceDataCollector.this.waitThread.wait(1000L);
                  }
                } catch (InterruptedException ignored) {
                  ;
                }

                ++loopCount;
                if (loopCount >= 4) {
                  break;
                }
              }

              DeviceDataCollector.this.submitThread.start();
            }
          });
          this.waitThread.start();
        }
      } else {
        // With no collect thread recorded, submission starts at once.
        this.submitThread.start();
      }
    }

  }

  /**
   * Reads the named value from Settings.Secure; a failure is reported and yields an empty string,
   * while an absent setting yields null.
   */
  public final String getGlobalSetting(String name) {
    try {
      return Settings.Secure.getString(this.context.getContentResolver(), name);
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
      return "";
    }
  }

  /**
   * API 21+ reads the capacity property; older versions compute level divided by scale times 100,
   * e.g. level 45 and scale 50 give 90. With a null intent both stay -1 and the result is 100.
   */
  public final void collectBattery() {
    BatteryManager bm = (BatteryManager)this.context.getSystemService("batterymanager");

    int percentage;
    try {
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The capacity property is already a percentage.
        percentage = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        synchronized(this) {
          DataUtils.put("batteryRemainingCapacityPercentage", percentage, this.data);
        }
      } else {
        Intent batteryIntent = this.context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        int level = batteryIntent != null ? batteryIntent.getIntExtra("level", -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra("scale", -1) : -1;
        percentage = (int)((double)level / (double)scale * 100.0D);
        synchronized(this) {
          DataUtils.put("batteryRemainingCapacityPercentage", percentage, this.data);
        }
      }
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
    }

    Intent batteryIntent = this.context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    // A health of -1 means the extra is missing and leaves batteryHealth unset; codes not listed
    // store unknown.
    int health = batteryIntent.getIntExtra("health", -1);
    if (health != -1) {
      switch(health) {
      case BatteryManager.BATTERY_HEALTH_GOOD:
        synchronized(this) {
          DataUtils.put("batteryHealth", "good", this.data);
        }
        break;
      case BatteryManager.BATTERY_HEALTH_OVERHEAT:
        synchronized(this) {
          DataUtils.put("batteryHealth", "overheat", this.data);
        }
        break;
      default:
        synchronized(this) {
          DataUtils.put("batteryHealth", "unknown", this.data);
        }
        break;
      case BatteryManager.BATTERY_HEALTH_DEAD:
        synchronized(this) {
          DataUtils.put("batteryHealth", "dead", this.data);
        }
        break;
      case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
        synchronized(this) {
          DataUtils.put("batteryHealth", "overVoltage", this.data);
        }
        break;
      case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
        synchronized(this) {
          DataUtils.put("batteryHealth", "unspecified faliure", this.data);
        }
        break;
      case BatteryManager.BATTERY_HEALTH_COLD:
        synchronized(this) {
          DataUtils.put("batteryHealth", "cold", this.data);
        }
      }
    }

    double batteryCapacity = 0.0D;

    try {
      // PowerProfile is a hidden platform class reached by reflection; its capacity is truncated
      // to an int, and any reflective failure is reported and stores 0.
      Class<?> powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
      Object powerProfile = powerProfileClass.getConstructor(Context.class).newInstance(this.context);
      batteryCapacity = (Double)Class.forName("com.android.internal.os.PowerProfile").getMethod("getBatteryCapacity").invoke(powerProfile);
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
    }

    int totalBatteryCapacity = (int)batteryCapacity;
    synchronized(this) {
      DataUtils.put("batteryTotalCapacity", totalBatteryCapacity, this.data);
    }

  }

  /**
   * Reads the named value from Settings.System; a failure is reported and yields an empty string,
   * while an absent setting yields null.
   */
  public final String getSystemSetting(String name) {
    try {
      return Settings.System.getString(this.context.getContentResolver(), name);
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
      return "";
    }
  }

  /**
   * Each camera becomes a text entry of facing and orientation, e.g. Front Camera With 270 Deg.
   * orientation; the array is written only when at least one camera exists, while the count is
   * always written.
   */
  public final void collectCameras() {
    int numberOfCameras = Camera.getNumberOfCameras();
    synchronized(this) {
      DataUtils.put("numberOfCameras", numberOfCameras, this.data);
    }

    if (numberOfCameras > 0) {
      JSONArray cameraJsonArray = new JSONArray();

      for(int i = 0; i < numberOfCameras; ++i) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(i, info);
        // Any other facing is labelled back.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          cameraJsonArray.put(new StringBuilder("Front Camera With ").append(info.orientation).append(" Deg. orientation").toString());
        } else {
          cameraJsonArray.put(new StringBuilder("Back Camera With ").append(info.orientation).append(" Deg. orientation").toString());
        }
      }

      synchronized(this) {
        DataUtils.put("CamerasDetails", cameraJsonArray, this.data);
      }
    }

  }

  public final void collectCpuInfo() {
    int processor = Runtime.getRuntime().availableProcessors();
    synchronized(this) {
      DataUtils.put("availableProcessors", processor, this.data);
    }

    JSONArray cpuJsonArray = new JSONArray();

    try {
      Scanner scanner = new Scanner(new File("/proc/cpuinfo"));

      while(scanner.hasNextLine()) {
        // Removes the one whitespace character directly before the last space-colon pair, e.g.
        // processor, a tab, then : 0 becomes processor: 0; blank lines are skipped.
        String tempText = scanner.nextLine().replaceAll("^(.*)(\\s:)(.*)$", "$1:$3");
        if (!tempText.isEmpty()) {
          cpuJsonArray.put(tempText);
        }
      }

      scanner.close();
    } catch (FileNotFoundException e) {
      MobileIntelligence.reportError(e);
    }

    synchronized(this) {
      DataUtils.put("cpuInfo", cpuJsonArray, this.data);
    }

  }

  /**
   * Returns null without a context or a proxy. API 23+ uses getDefaultProxy; older versions call
   * getProxy and ProxyProperties by reflection and return details only when the host is non-null.
   * A missing method returns null silently, other errors are reported.
   */
  public final JSONObject getProxyInfo() {
    if (this.context == null) {
      return null;
    } else {
      JSONObject proxyDetails = new JSONObject();
      ConnectivityManager connectivityManager;
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        try {
          connectivityManager = (ConnectivityManager)this.context.getSystemService("connectivity");
          ProxyInfo proxyInfo = connectivityManager.getDefaultProxy();
          if (proxyInfo == null) {
            return null;
          }

          proxyDetails.put("host", proxyInfo.getHost());
          proxyDetails.put("port", proxyInfo.getPort());
          proxyDetails.put("exclusionList", proxyInfo.getExclusionList());

          return proxyDetails;
        } catch (Exception e) {
          MobileIntelligence.reportError(e);
          return null;
        }
      } else {
        try {
          connectivityManager = (ConnectivityManager)this.context.getSystemService("connectivity");
          Method proxyMethod = ConnectivityManager.class.getMethod("getProxy");
          Object proxyProperties = proxyMethod.invoke(connectivityManager);
          if (proxyProperties == null) {
            return null;
          }

          Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
          JSONObject jsonObject = null;
          String host = (String)proxyPropertiesClass.getMethod("getHost").invoke(proxyProperties);
          proxyDetails.put("host", host);
          if (host != null) {
            proxyDetails.put("port", String.valueOf(proxyPropertiesClass.getMethod("getPort").invoke(proxyProperties)));
            proxyDetails.put("exclusionList", proxyPropertiesClass.getMethod("getExclusionList").invoke(proxyProperties));
            jsonObject = proxyDetails;
          }

          return jsonObject;
        } catch (NoSuchMethodException e) {
          return null;
        } catch (Exception e) {
          MobileIntelligence.reportError(e);
          return null;
        }
      }
    }
  }

  /**
   * The first up interface whose name contains tun, then ppp, then pptp, decides the result; null
   * means none matched or an error was reported.
   */
  public final String getVpnType() {
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (ni.isUp()) {
          String name = ni.getName();
          if (name.contains("tun")) {
            return "tun";
          }

          if (name.contains("ppp")) {
            return "ppp";
          }

          if (name.contains("pptp")) {
            return "pptp";
          }
        }
      }

      return null;
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
      return null;
    }
  }

  /**
   * Build constants are copied as they are, each under its own lock.
   */
  public final void collectBuildInfo() {
    synchronized(this) {
      DataUtils.put("product", android.os.Build.PRODUCT, this.data);
    }

    synchronized(this) {
      DataUtils.put("manufacturer", android.os.Build.MANUFACTURER, this.data);
    }

    synchronized(this) {
      DataUtils.put("brand", android.os.Build.BRAND, this.data);
    }

    synchronized(this) {
      DataUtils.put("device", android.os.Build.DEVICE, this.data);
    }

    synchronized(this) {
      DataUtils.put("model", android.os.Build.MODEL, this.data);
    }

    synchronized(this) {
      DataUtils.put("hardware", android.os.Build.HARDWARE, this.data);
    }

    synchronized(this) {
      DataUtils.put("build_fingerprint", android.os.Build.FINGERPRINT, this.data);
    }

    synchronized(this) {
      DataUtils.put("board", android.os.Build.BOARD, this.data);
    }

    synchronized(this) {
      DataUtils.put("bootloader", android.os.Build.BOOTLOADER, this.data);
    }

  }

  public final void collectSecurityInfo() {
    DevicePolicyManager devicePolicyManager = (DevicePolicyManager)this.context.getSystemService("device_policy");
    int status = devicePolicyManager.getStorageEncryptionStatus();
    // ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY and unlisted codes leave the key unset.
    switch(status) {
    case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
      synchronized(this) {
        DataUtils.put("deviceStorageEncryptionStatus", "unsupported", this.data);
      }
      break;
    case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
      synchronized(this) {
        DataUtils.put("deviceStorageEncryptionStatus", "inactive", this.data);
      }
      break;
    case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
      synchronized(this) {
        DataUtils.put("deviceStorageEncryptionStatus", "activating", this.data);
      }
      break;
    case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
      synchronized(this) {
        DataUtils.put("deviceStorageEncryptionStatus", "active", this.data);
      }
      break;
    case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
    default:
      break;
    case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
      synchronized(this) {
        DataUtils.put("deviceStorageEncryptionStatus", "activePerUser", this.data);
      }
    }

    KeyguardManager keyguardManager = (KeyguardManager)this.context.getSystemService("keyguard");
    boolean keyguardSecure = keyguardManager.isKeyguardSecure();
    synchronized(this) {
      DataUtils.put("isKeyguardSecure", keyguardSecure, this.data);
    }

    JSONArray providersArray = new JSONArray();

    // Each provider becomes name and info joined by a comma, in the order Security.getProviders
    // returns them.
    for (Provider provider : Security.getProviders()) {
      providersArray.put(provider.getName() + ", " + provider.getInfo());
    }

    synchronized(this) {
      DataUtils.put("securityProviders", providersArray, this.data);
    }

  }

  /**
   * Latency is wall-clock milliseconds around fetchAdvertisingId and is stored only with a
   * non-empty id; the reason is stored on every call and is empty on success.
   */
  public final void collectAdvertisingId() {
    if (this.context != null) {
      long startTime = (new Date()).getTime();
      Pair<String, String> resultTuple = fetchAdvertisingId(this.context);
      String advertisingId = resultTuple.first;
      if (!advertisingId.isEmpty()) {
        long endTime = (new Date()).getTime();
        long latency = endTime - startTime;
        synchronized(this) {
          DataUtils.put("advertisingIdLatency", latency, this.data);
        }

        synchronized(this) {
          DataUtils.put("advertisingId", advertisingId, this.data);
        }
      }

      String reason = resultTuple.second;
      synchronized(this) {
        DataUtils.put("advertisingIdReason", reason, this.data);
      }

    }
  }

  /**
   * Reaches the ad identifier client by reflection, so the dependency can be absent. Returns the
   * id with an empty reason when limit ad tracking is off, otherwise an empty id with a reason
   * text; each failure kind maps to its own reason, and only unexpected exceptions are reported.
   */
  public static Pair<String, String> fetchAdvertisingId(Context context) {
    try {
      Class advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
      Method getAdvertisingInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
      Object advertisingIdInfo = getAdvertisingInfoMethod.invoke(advertisingIdClientClass, context);
      Boolean isLAT = (Boolean)advertisingIdInfo.getClass().getMethod("isLimitAdTrackingEnabled").invoke(advertisingIdInfo);
      if (!isLAT) {
        String advertisingId = (String)advertisingIdInfo.getClass().getMethod("getId").invoke(advertisingIdInfo);
        return Pair.create(advertisingId, "");
      }

      return Pair.create("", "LimitAdTrackingEnabled");
    } catch (NoClassDefFoundError e) {
      return Pair.create("", "NoClassDefFound");
    } catch (InvocationTargetException e) {
      // The reason comes from the wrapped cause's text; a cause whose text contains the listed
      // exception name gets the short fixed reason instead.
      boolean isPlayServicesUnavailable = e.getCause().toString().contains("GooglePlayServiceNotAvailableException");
      if (isPlayServicesUnavailable) {
        return Pair.create("", "GooglePlayServiceNotAvailable");
      }

      return Pair.create("", e.getCause().toString());
    } catch (ClassNotFoundException e) {
      return Pair.create("", "GMS Advertising Identifier dependency not available");
    } catch (NoSuchMethodException e) {
      return Pair.create("", "NoSuchMethod");
    } catch (IllegalAccessException e) {
      return Pair.create("", "IllegalAccess");
    } catch (Exception e) {
      MobileIntelligence.reportError(e);
      return Pair.create("", "Exception");
    }
  }

  /**
   * Stores the JSON text rather than the object, so later changes to jsonObject do not reach the
   * map.
   */
  public final void putJson(String name, JSONObject jsonObject) {
    String s = jsonObject.toString();
    synchronized(this) {
      DataUtils.put(name, s, this.data);
    }

  }

  /**
   * Task shape used by newThread; WrappedException is the one checked exception it may throw, and
   * RunnableAdapter rethrows its cause as an Error.
   */
  public interface ThrowingRunnable {
    void run() throws WrappedException;
  }

  /**
   * Runs on submitThread: collects, adds user ids, computes the checksum and sends the map with
   * the stored callback, which may be null.
   */
  public final class SubmitTask implements Runnable {
    public final MobileIntelligence.Callback<MobileIntelligence.SubmitResponse> callback;

    public SubmitTask(MobileIntelligence.Callback<MobileIntelligence.SubmitResponse> callback) {
      this.callback = callback;
    }

    @Override
    public final void run() {
      try {
        DeviceDataCollector.collectDeviceInfo(DeviceDataCollector.this);
        if (MobileIntelligence.getOptions().userIDHash != null && !MobileIntelligence.getOptions().userIDHash.isEmpty()) {
          synchronized(DeviceDataCollector.this) {
            DeviceDataCollector.this.data.put("UserIdHash", MobileIntelligence.getOptions().userIDHash);
          }
        }

        // userId is written after userIDHash under the same key, so when both are set the map
        // keeps userId.
        if (MobileIntelligence.getOptions().userId != null && !MobileIntelligence.getOptions().userId.isEmpty()) {
          synchronized(DeviceDataCollector.this) {
            DeviceDataCollector.this.data.put("UserIdHash", MobileIntelligence.getOptions().userId);
          }
        }

        // The checksum is computed after the user-id writes and just before sending, so it
        // reflects the map as it stands at that moment.
        DeviceDataCollector.computeChecksum(DeviceDataCollector.this);
        DataSubmitter.send(DeviceDataCollector.this.data, this.callback);
      } catch (WrappedException e) {
        // The cause is rethrown as an Error; the finally block still clears submitting.
        throw (Error)e.getCause();
      } catch (Throwable e) {
        // Other failures still complete the callback, if there is one, with an empty
        // SubmitResponse through onSuccess, before they are reported.
        if (this.callback != null) {
          this.callback.onSuccess(new MobileIntelligence.SubmitResponse());
        }

        MobileIntelligence.reportError(e);
        Logger.error("callAPI error", e);
      } finally {
        // Cleared on every exit path, so a later submit can start a new thread.
        DeviceDataCollector.this.submitting = false;
      }

    }
  }
}
