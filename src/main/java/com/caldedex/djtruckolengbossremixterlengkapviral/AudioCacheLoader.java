/*
 * Turns a load request into a registered cache map. onHandleIntent calls begin, checks the
 * inherited cancelled flag, validates FILENAME, then reads through the static read, which
 * AudioCacheUpdater also calls. The cancelled flag is checked both before and after the read, so a
 * request cancelled while its file was being read never reaches AudioCacheService. Each handled
 * outcome ends in one broadcast whose action is the loader prefix plus the result name.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new AudioCacheMap on a worker thread and
 * registers it with AudioCacheService.putCacheMap. Reports LOADED, FILE_NOT_FOUND or ERROR, or
 * CANCELLED for each request the service is stopped before; each report carries FILENAME and
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends CacheFileService {


    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        begin(intent);
        String fileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME");
        if (cancelled) {
            broadcast("CANCELLED", intent);
        } else if (fileName == null || fileName.length() == 0) {
            broadcast("ERROR", intent);
        } else {
            try {
                AudioCacheMap map = read(this, fileName);
                if (cancelled) {
                    broadcast("CANCELLED", intent);
                } else {
                    // Only a map read in full is registered. A read that fails partway throws
                    // before this line and registers nothing.
                    AudioCacheService.putCacheMap(fileName, map);
                    broadcast("LOADED", intent);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught ahead of the
                // broader clause to get its own result.
                broadcast("FILE_NOT_FOUND", intent);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                broadcast("ERROR", intent);
            }
        }
    }

    @Override
    void broadcast(String result, Intent request) {
        // Example: result LOADED gives the action prefix ending in
        // AudioCacheLoader.broadcast.LOADED, so a receiver registers one action for each result it
        // wants.
        Intent intent = new Intent("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME",
                request.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME"));
        // Echoed from the request, defaulting to false when the request had none.
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Reads the app-private cache file fileName; FileNotFoundException when there is none
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The map gets no delete listener. If the file holds more items than the current capacity,
        // the oldest are dropped while reading and their downloaded files are deleted with no
        // report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        // A missing file makes FileInputStream throw FileNotFoundException here, before anything
        // is read, and callers handle that apart from other I/O errors.
        InputStream in = new BufferedInputStream(new FileInputStream(context.getFileStreamPath(fileName)));
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }
}
