package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service. The playlist managers hand it the playlist they loaded or expanded,
 * which becomes the playlist it plays from.
 */
public class AudioService extends Service {

    // The playlist that playback runs from, as last loaded or expanded by a playlist manager
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
