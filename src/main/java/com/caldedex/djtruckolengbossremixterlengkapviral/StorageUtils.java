/*
 * A static-only helper, with a private constructor, that reads the external storage state
 * Environment reports.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.os.Environment;

public final class StorageUtils {

    private StorageUtils() {
    }

    // True when external storage is mounted with write access
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
