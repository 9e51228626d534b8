/*
 * onHandleIntent calls begin, fetches the map registered under FILENAME from AudioCacheService,
 * and, unless the request was cancelled or the map is missing, hands it to the static write. The
 * saver and AudioCacheUpdater both go through write. It builds each file beside its target and
 * then renames it into place.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app-private
 * file of that name, on a worker thread. Reports SAVED or ERROR, or CANCELLED for each request the
 * service is stopped before.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground under its own notification id, separate from the updater's.
        startForeground(R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME");
        begin(intent);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (cancelled) {
            broadcast("CANCELLED", intent);
        } else if (map == null) {
            broadcast("ERROR", intent);
        } else {
            try {
                write(this, fileName, map);
                broadcast("SAVED", intent);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                broadcast("ERROR", intent);
            }
        }
    }

    @Override
    void broadcast(String result, Intent request) {
        // The reply carries only FILENAME.
        Intent intent = new Intent("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME",
                request.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Writes map to the app-private file fileName. The file is replaced only once the new one is
     * complete; writes are serialized because the updater writes cache files too.
     */
    static synchronized void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // Example: cache.dat is written as cache.dat.tmp in the same folder, so renameTo never
        // moves a file between folders.
        File temp = new File(file.getPath() + ".tmp");
        // FileOutputStream truncates any temp file left by an earlier failed write.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
        try {
            map.writeTo(out);
        } finally {
            // close flushes the buffer before the rename. If writeTo throws, the old file is
            // untouched and the temp file stays.
            out.close();
        }
        // On a failed rename, the temp file is removed and the previous file, if any, is left as
        // it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to save " + file);
        }
    }
}
