/*
 * Looks for an su binary in known directories, test-keys in the build tags and a Superuser package
 * file. isRooted is true when any of these details is true, and it reruns every check on each
 * call.
 */
package mdi.sdk;

import android.os.Build;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Root checks that need no Context. Each check's result is a detail under its own key.
 */
public final class RootDetector {
  private static final String[] SU_DIRS = new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/"};

  public boolean isRooted() {
    return this.getDetails().containsValue(Boolean.TRUE);
  }

  public Map<String, Object> getDetails() {
    Map<String, Object> details = new LinkedHashMap<>();
    boolean suBinary = false;
    for (String dir : SU_DIRS) {
      // Every directory is checked, with no early exit; for example /system/xbin/ gives
      // /system/xbin/su.
      suBinary |= new File(dir + "su").exists();
    }

    details.put("rootSuBinary", suBinary);
    // Null tags count as false.
    details.put("rootTestKeys", Build.TAGS != null && Build.TAGS.contains("test-keys"));
    details.put("rootSuperuserApk", new File("/system/app/Superuser.apk").exists());
    return details;
  }
}
