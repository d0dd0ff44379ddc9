/*
 * Reads device memory through ActivityManager and computes storage sizes from a StatFs as block
 * count times block size. The external variants apply the same formulas to whatever StatFs they
 * are given.
 */
package mdi.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Memory from ActivityManager and storage sizes in bytes from StatFs.
 */
public final class MemoryStorageInfo {
  public ActivityManager.MemoryInfo getMemoryInfo(Context context) {
    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    // Returns null rather than throwing when the service is not available.
    if (activityManager == null) {
      return null;
    }

    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    return memoryInfo;
  }

  public long getTotalInternalStorage(StatFs statFs) {
    // Example: 1,000,000 blocks of 4096 bytes give 4,096,000,000; the long multiply keeps this
    // from overflowing an int.
    return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
  }

  public long getUnusedInternalStorage(StatFs statFs) {
    return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
  }

  /**
   * Null unless external storage is mounted.
   */
  public StatFs getExternalStatFs(Context context, File dir) {
    // A removed card or a read-only mount both give null, so callers must check before passing the
    // result on.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      return null;
    }

    return new StatFs(Environment.getExternalStorageDirectory().getPath());
  }

  public long getTotalExternalStorage(StatFs statFs) {
    return this.getTotalInternalStorage(statFs);
  }

  public long getUnusedExternalStorage(StatFs statFs) {
    return this.getUnusedInternalStorage(statFs);
  }
}
