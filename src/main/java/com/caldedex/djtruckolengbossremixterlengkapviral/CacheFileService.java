/*
 * Base for IntentServices that handle cache file requests one at a time and must report each one.
 * onStartCommand records every non-null request in waiting before IntentService queues it;
 * onHandleIntent is expected to call begin, which takes the request off that list. onDestroy sets
 * cancelled and broadcasts CANCELLED for every request still waiting. Because onStartCommand and
 * onDestroy run on the main thread and begin runs on the worker thread, waiting is a synchronized
 * list.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the cache file services (saver, loader, updater) share: each request the service is
 * stopped before it begins is reported CANCELLED, and cancelled tells onHandleIntent that the
 * service is being stopped.
 */
abstract class CacheFileService extends IntentService {

    // Requests not yet begun
    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    volatile boolean cancelled;

    CacheFileService(String name) {
        super(name);
    }

    // Reports result ("SAVED", "ERROR", "CANCELLED", ...) for the request
    abstract void broadcast(String result, Intent request);

    // For a service started through startForegroundService, which goes to the foreground at once
    final void startForeground(int id) {
        // Builds a minimal notification on the audio_cache channel, with the channel's name string
        // as title and the platform sync icon, because startForeground needs one.
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Added before super queues the request, so it stays in waiting from the moment it is
            // accepted until begin removes it.
            waiting.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Called by onHandleIntent first: the request has begun
    final void begin(Intent request) {
        // List.remove compares with equals, and Intent uses identity equality, so this must get
        // the same Intent object that was queued.
        waiting.remove(request);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Iterating a synchronized list needs a lock on the list itself; without it, begin on the
        // worker thread could change the list in the middle of the loop.
        synchronized (waiting) {
            for (Intent request : waiting) {
                broadcast("CANCELLED", request);
            }
            waiting.clear();
        }
        super.onDestroy();
    }
}
