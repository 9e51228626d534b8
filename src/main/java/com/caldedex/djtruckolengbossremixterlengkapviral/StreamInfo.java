/*
 * Holds one resolved stream URI, fixed at construction, which StreamResolver passes to
 * Callback.onResolved.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.net.Uri;

/**
 * The stream a track resolves to: the URI that AudioService plays.
 */
public class StreamInfo {
    public final Uri uri;

    public StreamInfo(Uri uri) {
        this.uri = uri;
    }
}
