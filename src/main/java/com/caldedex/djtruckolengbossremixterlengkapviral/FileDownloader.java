/*
 * Runs queued download requests on the IntentService worker thread and reports each step through
 * local broadcasts that carry the request's own extras. onHandleIntent reads the source URI,
 * target path and options. downloadFile then fetches the file under a wifi lock through
 * DownloadUtils, with a ProgressReporter as listener, and the outcome is broadcast as DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL intent is handled on the main thread in onStartCommand, which
 * checks it against the fromUri and timestamp of the running request and sets the volatile cancel
 * flags that the worker and the reporter read.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast helper uses it, so onCreate must have run before any of
     * them.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Source and timestamp of the request being handled: written by the worker in onHandleIntent
     * and read by onStartCommand on the main thread to decide whether a cancel applies, hence
     * volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Recreated for each download; both cancel paths set its own flag so the transfer stops at the
     * next progress callback.
     */
    volatile ProgressReporter reporter;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose
     * CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /** Set before cancelled when onStartCommand broadcasts CANCELLED, so the worker does not send it again. */
    private volatile boolean cancelReported;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an argument is null or an IOException occurred, in
     * which case ERROR has already been broadcast. When toPath is a directory, the file name is
     * guessed from the URI. With overwrite false, an existing file is returned as is, without a
     * transfer or a DOWNLOADING broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri != null && toPath != null) {

            File toFile;
            toFile = new File(toPath);
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    // Thrown before the try block, so no wifi lock is held yet and no ERROR
                    // broadcast is sent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }

            if (overwrite || !toFile.exists()) {

                WifiManager.WifiLock wifiLock = null;
                try {

                    // obtain a wifi lock
                    if ((wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader")) != null) {
                        // Not reference counted, so the one release in finally frees the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A lock that cannot be acquired does not stop the download.
                            e.printStackTrace();
                        }
                    }

                    // broadcast that we are downloading
                    broadcastDownloading(fromUri, toFile.getAbsolutePath(), intent);

                    // download
                    reporter = new ProgressReporter(fromUri, new Intent(intent));
                    // Blocks until the transfer ends; the reporter gets a copy of the request
                    // intent so that PROGRESS broadcasts carry the request's extras.
                    DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);

                    return toFile;

                } catch (IOException e) {

                    e.printStackTrace();

                    // broadcast error
                    broadcastError(fromUri, e.getMessage(), intent);

                } finally {
                    // release the wifi lock
                    if (wifiLock != null) {
                        // The isHeld check covers the case where acquire threw above.
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            } else {
                return toFile;
            }
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request extras are copied first, so the result extras put after them win on a key
        // clash.
        if (baseIntent != null) intent.putExtras(baseIntent.getExtras());
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) intent.putExtras(baseIntent);
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) intent.putExtras(baseIntent.getExtras());
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a download still running at destruction stop at its next progress callback, so
        // onHandleIntent reports it as CANCELLED.
        cancelled = true;
        if (reporter != null) reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and is no download request.
        if ("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        // Kept in fields so onStartCommand can match a cancel against this request; a missing
        // timestamp stays 0, which lets any cancel for this URI match.
        fromUri = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is fetched again unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {

            // With both arguments non-null, a null result means an IOException was caught and
            // ERROR was already broadcast, so only a non-null file leads to DOWNLOADED.
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation wins: a transfer that finished after a cancel reports CANCELLED, not
            // DOWNLOADED, once: here unless onStartCommand has already reported it.
            if (cancelled) {
                // was cancelled
                if (!cancelReported) broadcastCancelled(fromUri, intent);
            } else {
                // broadcast download
                if (toFile != null) broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
            }

        } else {

            // broadcast error
            broadcastError(fromUri, this.getString(R.string.error_invalid_parameters), intent);

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // cancel stuff
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.action.CANCEL")) {
                // cancelling
                String fromUri = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TIMESTAMP", 0);
                // Example: a cancel stamped 1000 matches a request stamped 900 or 1000 but not one
                // stamped 1100, so a cancel issued before a newer download of the same URI began
                // leaves that download running; a 0 on either side always matches.
                boolean match = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without FROM_URI cancels whatever is running; an empty URI matches
                // nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
                    // cancelling this from uri
                    cancelReported = true;
                    cancelled = true;
                    if (reporter != null) reporter.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The CANCEL intent still goes to IntentService, which queues it for onHandleIntent; that
        // is why onHandleIntent returns early for this action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns DownloadUtils callbacks into PROGRESS broadcasts and holds the cancel flag for one
     * download.
     */
    final class ProgressReporter implements DownloadUtils.Listener {

        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent intent;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getProgressStep() {
            // Example: a total of 104857600 bytes gives 5242880, a 5 MiB step; a total of 10485760
            // bytes gives 524288, which is below the floor, so the step is 2097152.
            return Math.max((int) (0.05D * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long savedBytes) {

            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, savedBytes, totalBytes, intent);
            }

            // The flag is returned to DownloadUtils as the stop signal; once it is set, no further
            // PROGRESS is sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes is 0, so the step stays at the 2 MiB floor and
            // PROGRESS reports a total of 0.
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) intent.putExtras(baseIntent.getExtras());
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) intent.putExtras(baseIntent.getExtras());
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
