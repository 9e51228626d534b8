/*
 * A request passes begin and the cancelled check, then must carry the SET_DOWNLOADED action, a
 * file name and a key, or it gets ERROR. The target map is changed through three setters, each of
 * which adds KEY if it is missing, and the result is written with AudioCacheSaver.write, which is
 * shared with the saver and synchronized against it. A registered map is changed in place, so its
 * status listener hears DOWNLOADED. A map read here from disk has no listeners and is written
 * without being registered.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: action SET_DOWNLOADED
 * marks KEY downloaded in the map of AUDIO_CACHE_FILENAME (the registered map, else the file read
 * from disk, else a new map) and saves that file. Reports SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR, or CANCELLED for each request the service is stopped before.
 */
public class AudioCacheUpdater extends CacheFileService {


    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        begin(intent);
        // This is a separate extra from the FILENAME used by the loader and saver.
        String fileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.KEY");
        if (cancelled) {
            broadcast("CANCELLED", intent);
        } else if (!"com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                || fileName == null || fileName.length() == 0 || key == null || key.length() == 0) {
            broadcast("ERROR", intent);
        } else {
            try {
                // Using the registered map keeps it in step with the file written below.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // With no file yet, a fresh map is used, so the first recorded download
                        // creates the file.
                        map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    }
                }
                // The extension becomes part of the item's file name in getFilePath, so it is
                // taken from the URL key. For example, a path ending in song.mp3 gives .mp3.
                map.setExtension(key, map.createExtension(key));
                map.setDownloaded(key, true);
                // setStatus comes last, so a listener told of DOWNLOADED finds the item already
                // marked downloaded and carrying its extension.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Written even for a registered map, so the file is current without a separate
                // save request.
                AudioCacheSaver.write(this, fileName, map);
                broadcast("SAVED", intent);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                broadcast("ERROR", intent);
            }
        }
    }

    @Override
    void broadcast(String result, Intent request) {
        Intent intent = new Intent("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.KEY",
                request.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.KEY"));
        // Only SAVED carries the playback extras. ERROR and CANCELLED carry just KEY.
        if ("SAVED".equals(result)) {
            intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.PATH",
                    request.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.PATH"));
            intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUTOPLAY",
                    request.getBooleanExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUTOPLAY", false));
            Parcelable playbackIntent = request.getParcelableExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUTOPLAY_INTENT");
            // Added only when present, so a receiver finds the extra absent rather than set to
            // null.
            if (playbackIntent != null) {
                intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUTOPLAY_INTENT", playbackIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
