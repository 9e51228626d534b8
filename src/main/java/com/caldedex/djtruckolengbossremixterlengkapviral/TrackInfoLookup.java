/*
 * Runs a one-shot tag read. start spawns a new thread that runs run, which reads four metadata
 * keys and posts a Delivery to the main-looper Handler. cancelled is volatile because cancel may
 * be called from any thread while Delivery reads it on the main thread. It is checked only at
 * delivery, so a cancel suppresses the callback but does not stop a read already under way. Each
 * call to start spawns another thread and another read.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads a track's tags with MediaMetadataRetriever on a worker thread. On the main thread it then
 * hands the listener the TrackInfo (null when the track has no tags), or runs onFailure when the
 * track cannot be read. Nothing is handed over once cancelled.
 */
final class TrackInfoLookup implements Runnable {
    private final Context context;
    private final Uri uri;
    private final TrackInfoListener listener;
    private final Runnable onFailure;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    TrackInfoLookup(Context context, Uri uri, TrackInfoListener listener, Runnable onFailure) {
        // Keeps the application context, so a worker thread outliving an Activity holds no
        // reference to that Activity.
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.listener = listener;
        this.onFailure = onFailure;
    }

    void start() {
        new Thread(this, "TrackInfoLookup").start();
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            TrackInfo info = null;
            // A track with none of the four tags yields null rather than a TrackInfo of empty
            // strings; one present tag is enough, and the missing ones become "".
            if (artist != null || album != null || year != null || genre != null) {
                info = new TrackInfo();
                info.artist = artist != null ? artist : "";
                info.album = album != null ? album : "";
                info.year = year != null ? year : "";
                info.genre = genre != null ? genre : "";
            }
            handler.post(new Delivery(info, null));
        } catch (RuntimeException e) {
            handler.post(new Delivery(null, onFailure));
        } finally {
            // release sits in finally, so the retriever is freed on both paths; its own exceptions
            // are swallowed so they cannot displace the outcome already posted.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
    }

    /**
     * Runs the outcome on the main thread unless the lookup was cancelled meanwhile.
     */
    private final class Delivery implements Runnable {
        private final TrackInfo info;
        private final Runnable failure;

        Delivery(TrackInfo info, Runnable failure) {
            this.info = info;
            this.failure = failure;
        }

        @Override
        public void run() {
            // Checked on the main thread just before running, so a cancel made at any time before
            // the posted Delivery runs suppresses the outcome.
            if (cancelled) return;
            if (failure != null) {
                failure.run();
            } else {
                listener.onTrackInfo(info);
            }
        }
    }
}
