/*
 * A single-method callback, so a lambda can serve as the listener passed to TrackInfoLookup.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

/**
 * Receives, on the main thread, the tags a track-info lookup found, or null when it found none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
