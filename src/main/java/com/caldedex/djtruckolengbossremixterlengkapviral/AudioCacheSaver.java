package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app-private
 * file of that name, on a worker thread. Reports SAVED or ERROR, or CANCELLED for each request the
 * service is stopped before.
 */
public class AudioCacheSaver extends IntentService {

    // File names of requests not yet begun
    private final List<String> waiting = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started through startForegroundService, so it goes to the foreground at once
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            waiting.add(intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME");
        waiting.remove(fileName);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (cancelled) {
            broadcast("CANCELLED", fileName);
        } else if (map == null) {
            broadcast("ERROR", fileName);
        } else {
            try {
                write(this, fileName, map);
                broadcast("SAVED", fileName);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                broadcast("ERROR", fileName);
            }
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        synchronized (waiting) {
            for (String fileName : waiting) {
                broadcast("CANCELLED", fileName);
            }
            waiting.clear();
        }
        super.onDestroy();
    }

    private void broadcast(String result, String fileName) {
        Intent intent = new Intent("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Writes map to the app-private file fileName. The file is replaced only once the new one is
     * complete; writes are serialized because the updater writes cache files too.
     */
    static synchronized void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to save " + file);
        }
    }
}
