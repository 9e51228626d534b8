/*
 * Static helpers that read the current Resources configuration and display metrics.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Facts about the device's screen, as ColumnGridLayoutManager needs them.
 */
public final class DeviceUtils {
  private DeviceUtils() {
  }

  /**
   * @return true on large and extra-large screens.
   */
  public static boolean isTablet(Context context) {
    // Keeps only the size bits of screenLayout. LARGE and XLARGE are the values above NORMAL, so
    // the >= test accepts both.
    int size = context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * @return the screen's width in pixels in portrait, that is its shorter side, whichever way the
   * device is held.
   */
  public static int getScreenWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Taking the smaller dimension gives the same value in portrait and landscape, for example
    // 1080 on a 1080×1920 screen either way.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
