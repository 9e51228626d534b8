/*
 * Only holds the nested callback interface; the outer interface declares no methods of its own.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

public interface StatusListener {

    // Told of every change of a cache item's status
    interface StatusCallback {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
