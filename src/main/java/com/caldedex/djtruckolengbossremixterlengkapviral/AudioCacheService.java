/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by URL, tied to one named cache file at a
 * time, and hands the slow work to other services: FileDownloader fetches files, AudioCacheSaver
 * and AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads that
 * belong to a cache file other than the active one. Requests arrive as start-command actions or as
 * direct calls through the ServiceBinder, and results come back as local broadcasts to four inner
 * receivers registered in onCreate. Those receivers update item statuses and re-broadcast
 * AudioCache events to listeners. A static table of maps by file name lets a switch between files
 * reuse an earlier map instead of reloading it. activeCount counts work started under the
 * foreground notification, and when it drops to zero, unsaved changes are flushed and the
 * foreground state ends.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service to manage the audio download and caching
// Manages the cache and starts file downloads.

public class AudioCacheService extends Service implements StatusListener {

    // Cache stores the audio files that were downloaded
    private AudioCacheMap cache;

    // Name of the cache file currently in use, and of a cache file waiting to be loaded
    private String currentFile = "";
    /**
     * Read when a save finishes: a non-empty value is loaded then and cleared. loadCache and the
     * loader receiver also clear it once that same file is being loaded.
     */
    private String pendingFile = "";

    // Cache maps by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;

    // Callback for status changes of cache items
    private StatusListener.StatusCallback statusCallback;

    // Sends local broadcasts to listeners
    LocalBroadcastManager localBroadcastManager;
    // Keys of the files currently being downloaded
    private Set<String> pendingDownloads;

    // Receives updates from the FileDownloader service
    private FileDownloaderReceiver downloaderReceiver;

    // Receives updates from the AudioCacheSaver service
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is running, or empty when none is. saveCache will not
     * start a second save of this name while it is set, and the saver receiver ignores broadcasts
     * for any other name.
     */
    private String savingFile;
    /**
     * Set by markChanged on every item status change and after each load or merge. It is compared
     * with lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save the saver confirmed. Both times begin at zero, so with no
     * changes at all hasChangesSinceSave is false.
     */
    private long lastSaveTime;
    /**
     * Recorded when a save is launched, and copied into lastSaveTime only when a SAVED broadcast
     * for that file arrives.
     */
    private long saveStartTime;

    // Receives updates from the AudioCacheLoader service
    private AudioCacheLoaderReceiver loaderReceiver;

    // Receives updates from the AudioCacheUpdater service
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Tracks active downloads for the foreground service notification
    private int activeCount = 0;
    /**
     * Obtained in onCreate and used to post progress updates under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by notificationBuilder() and reused, so every later notification starts from
     * the last values set on this one builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file a load was started for. It blocks a repeat load of the same name and
     * is cleared by the loader receiver on success for the current file, on cancellation and on
     * error.
     */
    private String loadingFile;

    /**
     * Gives the service a map from construction on, before any cache file is selected. onCreate
     * replaces it only if it is null or the shared empty map.
     */
    public AudioCacheService() {
        // The delete listener is initialized before this runs
        cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Each branch compares the full action string. An unknown action matches nothing, and only
        // the return value applies.
        if (action.equals("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.action.START")) {
            // Service start command does nothing except start the service object
        } else if (action.equals("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFile when a file is selected.
            // If neither is set, saveCache gets a null or empty name and does nothing.
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                cacheFileName = currentFile;
            }

            // This flag lets the caller not needlessly call the save when nothing has changed
            boolean onlyIfChanged = intent.getBooleanExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED false the save always goes ahead. Otherwise it runs only if the
            // last change is newer than the start of the last confirmed save; for example, a
            // change at 5000 ms after a save started at 4000 ms triggers a new save.
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(cacheFileName);
            }
        } else if (action.equals("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                cacheFileName = currentFile;
            }

            // loadCache ignores a name equal to loadingFile, so a repeated LOAD_CACHE while the
            // first load is still running starts nothing.
            loadCache(cacheFileName);
        } else if (action.equals("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI");
            // Both flags default to false when absent. The PendingIntent is passed to the
            // downloader and sent after the file arrives, but only when AUTOPLAY is true.
            boolean overwrite = intent.getBooleanExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.OVERWRITE", false);
            boolean playback = intent.getBooleanExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUTOPLAY", false);
            PendingIntent playbackIntent = intent.getParcelableExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUTOPLAY_INTENT");
            download(url, overwrite, playback, playbackIntent);
        } else if (action.equals("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI");
            // The boolean result is dropped here. The outcome reaches listeners as a DELETED or
            // ERROR broadcast from the delete callback.
            deleteCachedFile(url);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this same instance, so bound clients call the
        // public methods directly on the running service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers are registered below and before any notify method runs,
        // since every broadcast in this class goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The foreground service notification to show when downloads running
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. On older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Need a notification channel for the foreground service.
            NotificationChannel androidChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // The channel is kept quiet: low importance, hidden on the lock screen, no badge,
            // lights or vibration.
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            androidChannel.setShowBadge(false);
            androidChannel.enableLights(false);
            androidChannel.enableVibration(false);

            // Creating a channel again with an existing id is allowed and keeps any settings the
            // user has changed for it.
            notificationManager.createNotificationChannel(androidChannel);
        }

        // Cache for audio file information
        if (cache == null || cache == AudioCacheMap.empty) {
            // AudioCacheMap.empty is compared by identity, so a service still holding that shared
            // object gets a map of its own.
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }

        // Connects item status changes to the STATUS_CHANGE broadcast and change tracking. The map
        // made in the constructor has no status listener until this point.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters each one
        // and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Cleared when the receiver is registered, so a stale save name cannot block
            // saveCache.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Cleared here for the same reason, so a stale name cannot block loadCache.
            loadingFile = "";
        }

        // The updater's SAVED broadcast names an item key, not a cache file, and is handled by a
        // separate receiver from the saver's SAVED.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the flush below, so replies that arrive after
        // destruction are not handled here.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of currentFile only if something changed after the last confirmed save
        // started. The save itself runs in AudioCacheSaver.
        flushCache();

        // The map may still be held in the static cacheMaps table, so its listeners are detached
        // to stop it from calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // Every accessor checks cache for null, so after this they return defaults such as false,
        // empty strings or CacheItem.empty().
        cache = null;

        super.onDestroy();
    }

    /**
     * An empty name is ignored, and so is a name equal to currentFile. Switching away from a
     * selected file first stores the active map under the old name and saves it, then selects the
     * new file without merging.
     */
    public final void setCacheFile(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (cache != null) {
                if (cacheFileName.equals(currentFile)) {
                    // This file is already loaded
                    return;
                } else {
                    // No file is selected yet, so the items in the unnamed map are merged into the
                    // chosen file's map instead of being saved.
                    if (currentFile == null || currentFile.length() <= 0) {
                        selectFile(cacheFileName, true);
                        return;
                    }

                    // Save the cache for the previously loaded sound list before switching to the new one
                    putCacheMap(currentFile, cache);
                    // saveCache skips this call if a save of the same file is already running.
                    saveCache(currentFile);
                }
            }

            // Passing false makes the new file's map replace the active one without taking over
            // its items. This is also the path when cache is null.
            selectFile(cacheFileName, false);
        }
    }

    // Starts downloading the given URL into the cache unless it is already there
    public final boolean download(String url, boolean overwrite, boolean playAfterDownload, PendingIntent playbackIntent) {
        // A key that is already pending returns before showForeground, so a repeated request adds
        // no foreground count.
        if (isPending(url)) {
            return true;
        }

        // Show foreground service when it looks like anything is happening
        Notification notification = notificationBuilder().setContentText("").build();
        // showForeground adds one to activeCount. Every return below that starts no download calls
        // finishOne to take that count back. A started download is balanced later by a downloader
        // or updater broadcast.
        showForeground(notification);

        if (cache != null && url != null && url.length() > 0) {
            // With overwrite false, an item marked downloaded whose file still exists is reported
            // as ALREADY_IN_CACHE. If the file has vanished, the code falls through and downloads
            // it again.
            if (!overwrite && cache.isDownloaded(url)) {
                String cachePath = cache.getFilePath(url);
                if (new File(cachePath).exists()) {
                    // Notify caller that the file already exists in cache
                    cache.setStatus(url, CacheItem.Status.READY);
                    notifyAlreadyCached(url, cachePath);
                    finishOne();
                    return true;
                }
            }

            // When storage is not writable, nothing is queued and the method returns false after
            // undoing the count.
            if (StorageUtils.isWritable()) {
                cache.setStatus(url, CacheItem.Status.QUEUED);

                // Make sure the cache folder exists
                new File(cache.getFolder()).mkdirs();

                // The extension is recorded on the item before the destination path is built for
                // the downloader request below.
                String ext = cache.createExtension(url);
                cache.setExtension(url, ext);

                // Downloader service handles the actual file downloading
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI", url);
                intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TO_PATH", cache.getFilePath(url));
                intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUTOPLAY", playAfterDownload);
                // The active cache file name travels with the request. FileDownloaderReceiver
                // compares it with currentFile to tell whether a result belongs to the list loaded
                // now.
                intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TIMESTAMP", System.currentTimeMillis());
                if (playbackIntent != null) {
                    intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUTOPLAY_INTENT", playbackIntent);
                }
                // The downloader is always told not to overwrite. The caller's overwrite flag only
                // decides whether the cached-file check above is skipped.
                intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // startService returns at once. Progress and the outcome come back only as
                // FileDownloader broadcasts.
                startService(intent);

                // Update miscellaneous state
                addPending(url);

                // The key stays pending until a DOWNLOADED, CANCELLED or ERROR broadcast removes
                // it. While it is pending, new requests for it return true at once.
                return true;
            }
        }

        finishOne();
        return false;
    }

    /**
     * Returns the text after the last forward slash, or after the last backslash only when there
     * is no forward slash. For example, a/b\c.mp3 gives b\c.mp3, and c:\x\y.ogg gives y.ogg. Null
     * gives an empty string, and text with no separator is returned whole.
     */
    private static String fileName(String url) {
        if (url == null) {
            return "";
        }

        int separatorPosition = url.lastIndexOf('/');
        if (separatorPosition < 0) {
            separatorPosition = url.lastIndexOf('\\');
        }

        if (separatorPosition >= 0) {
            return url.substring(separatorPosition + 1);
        }

        return url;
    }

    /**
     * This setter and the ones that follow forward to the active map. They do nothing once
     * onDestroy has cleared it.
     */
    public final void setDownloaded(String url, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    public final void setAttribute(String url, int attr) {
        if (cache != null) {
            cache.setAttribute(url, attr);
        }
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public final void setStatusCode(String url, int code, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusCode(url, code, status);
        }
    }

    /**
     * Also false once the service has been destroyed.
     */
    public final boolean isDownloaded(String url) {
        if (cache != null) {
            return cache.isDownloaded(url);
        }

        return false;
    }

    /**
     * Callers get CacheItem.empty() instead of null once the map has been cleared.
     */
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }

        return CacheItem.empty();
    }


    public final String getCacheFolder() {
        if (cache != null) {
            return cache.getFolder();
        } else {
            return "";
        }
    }


    /**
     * Returns an empty string when no map exists, so callers must treat an empty path as
     * unavailable.
     */
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        } else {
            return "";
        }
    }

    public final String getExtension(String key) {
        if (cache != null) {
            return cache.getExtension(key);
        } else {
            return "";
        }
    }

    /**
     * Only items the map shows as QUEUED or DOWNLOADING are cancelled. Nothing changes here
     * directly: the downloader's CANCELLED broadcast later sets the status and releases the
     * pending key and the foreground count.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // Tell the file downloader to cancel this file
                Intent cancel = new Intent("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI", key);
                cancel.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TIMESTAMP", System.currentTimeMillis());
                // Passes the current cache file name, as download() does, so the receiver's list
                // check can match the cancellation.
                cancel.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true whenever the item is known as downloaded and storage is writable, even if the
     * path is empty or deletion finishes later in FileDeleteTask. False means nothing was
     * attempted. A missing file resets the item at once.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0 && StorageUtils.isWritable() && cache.isDownloaded(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // Delete this file
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean success) {

                            if (success) {
                                // cache is read when the callback runs, so it updates whichever
                                // map is active at that time, if the service is not destroyed.
                                if (cache != null) {
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                }
                                notifyDeleted(key, path);
                            } else {
                                // getString formats the path into the unable_to_delete_file text.
                                notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleteTask.execute(path);
                } else {
                    // File doesn't exist, reset the file status
                    cache.setDownloaded(key, false);
                    // No DELETED or ERROR broadcast is sent on this path; the item is only reset.
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final boolean hasItem(String url) {
        if (cache != null) {
            return cache.hasItem(url);
        }

        return false;
    }

    /**
     * Sends an ERROR broadcast with an empty FILE and no ERROR_MESSAGE extra, for failures that
     * have no message of their own.
     */
    final void notifyError() {
        // Broadcast regular error message to listeners
        Intent status = new Intent();
        status.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.broadcast.ERROR");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILE", "");
        localBroadcastManager.sendBroadcast(status);
    }

    /**
     * Unlike notifyError, this carries both the message and the item key, so listeners can tell
     * which item failed.
     */
    final void notifyErrorMessage(String url, String message) {
        // Broadcast the error to listeners
        Intent status = new Intent();
        status.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.broadcast.ERROR");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.ERROR_MESSAGE", message);
        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILE", url);
        localBroadcastManager.sendBroadcast(status);
    }

    /**
     * encodedFilePath is forwarded unchanged in TO_PATH.
     */
    final void notifyDeleted(String url, String encodedFilePath) {
        // Broadcast the deletion to listeners
        Intent status = new Intent();
        status.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.broadcast.DELETED");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI", url);
        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TO_PATH", encodedFilePath);
        localBroadcastManager.sendBroadcast(status);
    }

    /**
     * Fixed capacity of 1024 given to every AudioCacheMap this service creates, whether in the
     * constructor, in onCreate or in selectFile.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Sent for items in the active map and, through the updater receiver, for items recorded into
     * another cache file.
     */
    final void notifyDownloaded(String url, String encodedFilePath) {
        // Broadcast successful download to listeners
        Intent status = new Intent();
        status.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.broadcast.DOWNLOADED");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI", url);
        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TO_PATH", encodedFilePath);
        localBroadcastManager.sendBroadcast(status);
    }

    /**
     * Sent after a normal load of the current file and after a successful merge of another file.
     */
    final void notifyLoaded(String cacheFileName) {
        // Broadcast a successful file load
        Intent status = new Intent();
        status.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.broadcast.LOADED");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(status);
    }

    /**
     * Used for both cancelled loads and cancelled saves, so the FILENAME extra is the only way to
     * tell which file it concerns.
     */
    final void notifyCancelled(String cacheFileName) {
        // Broadcast the file load cancellation to listeners
        Intent status = new Intent();
        status.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.broadcast.CANCELLED");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(status);
    }

    // Receives and processes broadcasts from the AudioCacheUpdater service
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the result of recording a download into an inactive cache file. Only SAVED with
         * a key broadcasts DOWNLOADED. Every outcome for a pending key releases that key and one
         * foreground count.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.KEY");
                if (key != null && key.length() > 0) {
                    String encodedFilePath = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.PATH");

                    // Make sure that the items that were requested have started playing before
                    // notifying listeners about the download
                    boolean play = intent.getBooleanExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUTOPLAY", false);
                    // startUpdater copies all extras of the download broadcast, these included,
                    // into its request to the updater.
                    if (play) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUTOPLAY_INTENT");
                        // A cancelled PendingIntent is ignored, and the download is still
                        // reported.
                        try {
                            if (autoplayIntent != null) {
                                autoplayIntent.send();
                            }
                        } catch (PendingIntent.CanceledException ex) {

                        }
                    }

                    // The key is still pending only if the downloader receiver did not release it,
                    // which happens when the item was neither in the current list nor in the
                    // active map. It still holds a foreground count, so that count is released
                    // here.
                    if (isPending(key)) {
                        removePending(key);
                        notifyDownloaded(key, encodedFilePath);
                        finishOne();
                    } else {
                        notifyDownloaded(key, encodedFilePath);
                    }
                }

            } else if ("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.KEY");
                // CANCELLED and ERROR from the updater send no broadcast. They only release a
                // pending key, so activeCount can fall to zero.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishOne();
                }

            } else if ("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishOne();
                }
            }
        }
    }

    /**
     * Given to every AudioCacheMap this service creates or adopts, so deletions done by the map
     * are reported as DELETED, or as an ERROR with the unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onFileDeleted(String key, String encodedFilePath, boolean success) {
            if (success) {
                notifyDeleted(key, encodedFilePath);
            } else {
                notifyErrorMessage(key, getString(R.string.unable_to_delete_file, encodedFilePath));
            }
        }
    };

    /**
     * Every status change in a map given this listener counts as an unsaved change. It is
     * broadcast as STATUS_CHANGE with the enum name and passed on to statusCallback when one is
     * set.
     */
    private StatusListener.StatusCallback cacheStatusListener = new StatusListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            // markChanged runs before the broadcast, so a listener that reacts by asking for a
            // save with ONLY_IF_CHANGED already sees the change.
            markChanged();
            // Broadcast status to listeners
            Intent intent = new Intent();
            intent.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.STATUS", status.name());
            intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);

            if (statusCallback != null) {
                statusCallback.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Static and shared by every instance, and created lazily as a ConcurrentHashMap. A null map
     * removes the entry for that name, and a null or empty name is ignored.
     */
    public static void putCacheMap(String file, AudioCacheMap cacheMap) {
        // Update the cache map for this file
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMap != null) {
                cacheMaps.put(file, cacheMap);
            } else {
                cacheMaps.remove(file);
            }
        }
    }

    /**
     * Handles a finished MERGE_AND_DELETE load. The map stored for the other file becomes the
     * active map, absorbs the previous active map's items and is stored under currentFile. The
     * source file is then deleted from app storage, marked not found and dropped from cacheMaps.
     * Returns false for an empty name, for currentFile itself, or when no map is stored.
     */
    private boolean mergeCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(currentFile)) {
            AudioCacheMap inactiveCache = getCacheMap(cacheFileName);
            if (inactiveCache != null) {
                // Update the destination cache object to use the interaction callbacks for this file
                inactiveCache.deleteListener = deleteListener;

                inactiveCache.statusListener = cacheStatusListener;

                // If the destination cache is different from the current cache,
                // merge the current cache into the destination/inactive cache
                if (inactiveCache != cache && cache != null) {
                    inactiveCache.merge(cache);
                }

                cache = inactiveCache;
                // The same map object is now listed under both names until the entry for the
                // merged file is removed below.
                putCacheMap(currentFile, cache);

                // Delete the file
                File fullFile = getFileStreamPath(cacheFileName);
                // getFileStreamPath resolves the name inside the app's private files directory.
                String filePath = fullFile.getAbsolutePath();
                boolean fileExists = fullFile.exists();

                if (fileExists) {
                    // The delete result is not used. The not-found mark below is written whether
                    // or not the deletion succeeds.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean success) {

                        }
                    });

                    deleteTask.execute(filePath);
                }

                // Save the file not found status to shared preferences
                markNotFound(this, cacheFileName);

                // Remove the inactive map from the cacheMaps directory
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(cacheFileName);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when the name is empty, when no map has ever been stored, or when none is
     * stored for this name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(file);
            }
        }

        return null;
    }

    /**
     * The set is dropped when it becomes empty, so isPending and addPending must both handle a
     * null set.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * ArraySet keeps each key once, so a DOWNLOADING broadcast for a key that download() already
     * added leaves a single entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Sent instead of DOWNLOADED when download() finds the file already present, together with its
     * existing path.
     */
    private void notifyAlreadyCached(String key, String encodedFilePath) {
        Intent status = new Intent();
        status.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.broadcast.ALREADY_IN_CACHE");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI", key);
        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TO_PATH", encodedFilePath);
        localBroadcastManager.sendBroadcast(status);
    }

    /**
     * Turns FileDownloader progress and results into item statuses, AudioCache broadcasts,
     * notification updates and foreground-count changes. A broadcast is acted on when its
     * AUDIO_CACHE_FILENAME matches currentFile or the active map already has the key. A finished
     * download for another list is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            // Check if the download is in the current cache list, or if it is only in a updater list
            String downloadCacheFileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUDIO_CACHE_FILENAME");
            // A missing file name counts as not current, so only the hasItem checks below can
            // admit such a broadcast.
            boolean isCurrentList = (downloadCacheFileName != null && downloadCacheFileName.equals(currentFile));
            if ("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentList || cache.hasItem(key))) {
                    String encodedFilePath = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                    addPending(key);

                    // Broadcast the download start to listeners
                    Intent status = new Intent();
                    status.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.broadcast.DOWNLOADING");
                    status.addCategory(Intent.CATEGORY_DEFAULT);
                    status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI", key);
                    status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TO_PATH", encodedFilePath);
                    localBroadcastManager.sendBroadcast(status);
                }
            }

            if ("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentList || cache.hasItem(key)) {
                        // Update the value in the cache
                        String encodedFilePath = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TO_PATH");

                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // Make sure that the items that were requested have started playing before
                        // notifying listeners about the download
                        boolean play = intent.getBooleanExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUTOPLAY", false);
                        if (play) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUTOPLAY_INTENT");
                            try {
                                if (autoplayIntent != null) {
                                    autoplayIntent.send();
                                }
                            } catch (PendingIntent.CanceledException ex) {

                            }
                        }

                        // Computed before removePending, which would make isPending false. For
                        // example, a pending key from another list gives true, while a key that is
                        // neither current nor pending gives false and leaves activeCount alone.
                        boolean wasCounted = (isCurrentList || isPending(key));

                        // Clean up the miscellaneous state
                        removePending(key);

                        notifyDownloaded(key, encodedFilePath);

                        if (wasCounted) {
                            // Clean up the Downloader state
                            finishOne();
                        }
                    }

                    // For a download recorded under another cache file, the updater writes it into
                    // that file. This runs even when the active map also knows the key.
                    if (!isCurrentList) {
                        String filename = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUDIO_CACHE_FILENAME");
                        String encodedFilePath = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TO_PATH");
                        startUpdater(filename, key, encodedFilePath, intent);
                    }
                }
            } else if ("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Make sure the item is in the currently loaded sound list or is a known file
                String key = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentList || cache.hasItem(key))) {
                    long loaded = intent.getLongExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TOTAL_BYTES", 0);
                    String encodedFilePath = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.TO_PATH");
                    String relativeFilePath = "";

                    if (encodedFilePath != null) {
                        // Only the last path segment is shown in the notification text.
                        relativeFilePath = fileName(encodedFilePath);
                    }

                    // Update the notification for the downloader service

                    Notification notification = notificationBuilder().setContentText(relativeFilePath).setProgress((int)total, (int)loaded, false).build();
                    // Uses the same id as startForeground, so the progress replaces the foreground
                    // notification's content.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI");
                // Sets CANCELLED even for a key that is not pending. As with DOWNLOADED, the count
                // is released only for the current list or a pending key.
                if (key != null && key.length() > 0 && (isCurrentList || cache.hasItem(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrentList || isPending(key)) {
                        // Clean up the miscellaneous state
                        removePending(key);

                        // Clean up the Downloader state
                        finishOne();
                    }
                }
            } else if ("com.caldedex.djtruckolengbossremixterlengkapviral.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentList || cache.hasItem(key))) {
                    // A non-empty ERROR_MESSAGE is forwarded with the key. Otherwise notifyError
                    // sends an ERROR broadcast without the key.
                    cache.setStatus(key, CacheItem.Status.ERROR);

                    // Broadcast the error message to listeners
                    String errorMessage = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent status = new Intent();
                        status.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.broadcast.ERROR");
                        status.addCategory(Intent.CATEGORY_DEFAULT);
                        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.ERROR_MESSAGE", errorMessage);
                        status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(status);
                    } else {
                        notifyError();
                    }

                    if (isCurrentList || isPending(key)) {
                        // Clean up the miscellaneous state
                        removePending(key);

                        // Clean up the Downloader state
                        finishOne();
                    }
                }
            }
        }
    }

    /**
     * Nothing starts unless the cache file name, the item key and the local file are non-empty.
     * The download broadcast's extras are copied first, so the three puts below override any
     * values with the same keys.
     */
    private void startUpdater(String cacheFileName, String key, String encodedFilePath, Intent download) {
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() &&
                encodedFilePath != null && !encodedFilePath.isEmpty()) {
            Intent updateIntent = new Intent("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);

            if (download != null) {
                // Pass on the extras of the download broadcast
                updateIntent.putExtras(download.getExtras());
            }

            updateIntent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updateIntent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.KEY", key);
            updateIntent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.PATH", encodedFilePath);
            // ContextCompat uses startForegroundService from Android O on and startService before
            // it.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Built once and shared by download() and the progress handler. setContentText and setProgress
     * change this one builder, so a later build keeps the last progress set unless it is changed
     * again.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Lowers the foreground count. At zero or below, it resets the count to zero, saves unsaved
     * changes and removes the foreground notification. For example, two started downloads give 2;
     * the first to finish leaves 1, and the second leaves 0, which triggers the flush and the
     * stop.
     */
    private void finishOne() {
        activeCount --;
        if (activeCount <= 0) {
            activeCount = 0;
            flushCache();
            stopForeground(true);
        }
    }

    /**
     * Each call re-posts the foreground notification with the given content and adds one count,
     * which finishOne takes back.
     */
    private void showForeground(Notification notification) {
        activeCount ++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing when no change followed the start of the last confirmed save. Inside saveCache
     * it also does nothing when currentFile is empty or already being saved.
     */
    private void flushCache() {
        if (hasChangesSinceSave()) {
            saveCache(currentFile);
        }
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    // Changes made after the save started may be missing from the file, so it counts from its start
    private void markSaved() {
        // Example: a save starts at 1000 ms, a change happens at 1500 ms and SAVED arrives at 2000
        // ms. lastSaveTime becomes 1000, so 1500 > 1000 still reports unsaved changes.
        lastSaveTime = saveStartTime;
    }

    /**
     * Strictly greater, so a change in the same millisecond as the save start counts as saved.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    public final boolean startDownload(String key) {
        // A plain download without overwrite or playback.
        return download(key, false, false, null);
    }

    // Loads the cache information of the given file
    final void loadCache(String cacheFileName) {
        // Ignores empty names and a name that is already loading. The result arrives at
        // AudioCacheLoaderReceiver, which adopts it only if the name is still currentFile when
        // LOADED comes back.
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (!cacheFileName.equals(loadingFile)) {
                // Start a service to load the cache information in the background
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME", cacheFileName);
                loadingFile = cacheFileName;
                startService(intent);

                // A waiting request for this same file is met by this load.
                if (cacheFileName.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    // Merge the cache for the given file and delete the file
    public final void mergeCacheFile(String cacheFileName) {
        // Check to make sure that the file has not been marked not found
        boolean isMarkedNotFound = false;
        // The not-found flag is kept in the AudioCacheService preferences under notfound_ plus the
        // name, so a file that was merged or reported missing is not requested again by this
        // method.
        if (cacheFileName.length() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                isMarkedNotFound = sharedPreferences.getBoolean("notfound_" + cacheFileName, false);
            }
        }

        if (cacheFileName.length() > 0 && !isMarkedNotFound && !cacheFileName.equals(currentFile)) {
            // Start a service to load the active cache information
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME", cacheFileName);
            // The loader receiver reads this flag from the loader's broadcasts and sends the
            // result to mergeCache instead of selectFile.
            intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    // Switch to the cache for the given file
    private void selectFile(String cacheFileName, boolean isCurrentFile) {
        // With no stored map, a fresh map is created, registered and loaded in the background.
        // With a stored map, that map is adopted and given this service's listeners. isCurrentFile
        // true merges the active map's items into the selected map when the two are different
        // objects.
        AudioCacheMap cacheMap = getCacheMap(cacheFileName);

        if (cacheMap == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            cache.statusListener = cacheStatusListener;
            // When the first file is selected, this moves items from the previous map into the
            // new, empty one.
            if (isCurrentFile && previous != null) {
                cache.merge(previous);
            }
            putCacheMap(cacheFileName, cache);
            // Until LOADED arrives, the new map holds only what was merged into it.
            loadCache(cacheFileName);
        } else {
            cacheMap.deleteListener = deleteListener;

            cacheMap.statusListener = cacheStatusListener;

            if (isCurrentFile) {
                if (cache != null) {
                    if (cacheMap != cache) {
                        cacheMap.merge(cache);
                    }
                }
            }

            cache = cacheMap;
        }

        // Set even while a load is still outstanding, so the LOADED check for this name matches
        // when the reply comes.
        currentFile = cacheFileName;
    }

    /**
     * apply writes the flag in the background, but the in-memory preferences see it at once, so an
     * immediate mergeCacheFile already skips the file.
     */
    private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Save the cache file
    private void saveCache(String cacheFileName) {
        // Registers the active map under the file name before starting AudioCacheSaver, which is
        // given only the name.
        if (cacheFileName != null && cacheFileName.length() > 0 && cache != null && !cacheFileName.equals(savingFile)) {
            putCacheMap(cacheFileName, cache);

            // Start a service to save the cache information in the background
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME", cacheFileName);
            savingFile = cacheFileName;
            // Taken at launch. markSaved uses this time, not the completion time, as the save
            // time.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Receives and processes broadcasts from the AudioCacheSaver service
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Broadcasts that do not name savingFile are ignored, so a late reply for an earlier save
         * cannot clear the current one. All three outcomes clear savingFile and start any load
         * that was waiting for the save.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFile)) {
                    // Only SAVED marks the data as saved. After CANCELLED or ERROR the changes
                    // still count as unsaved, so the next flush saves again.
                    markSaved();
                    // Broadcast change to listeners
                    Intent status = new Intent();
                    status.setAction("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCache.broadcast.SAVED");
                    status.addCategory(Intent.CATEGORY_DEFAULT);
                    status.putExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME", cacheFileName);
                    localBroadcastManager.sendBroadcast(status);

                    savingFile = "";

                    // loadCache may clear pendingFile itself. The reset below covers the case
                    // where loadCache skipped the name because it was already loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }

            } else if ("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFile)) {
                    // Listeners get the same CANCELLED broadcast that a cancelled load produces.
                    notifyCancelled(cacheFileName);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }

            } else if ("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFile)) {
                    notifyError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // Receives and processes broadcasts from the AudioCacheLoader service
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * MERGE_AND_DELETE results go to mergeCache. Normal results are adopted only if the file
         * is still currentFile; otherwise the result is dropped and loadingFile keeps its value.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(cacheFileName)) {
                            // The merge counts as a change, so the next flush saves the combined
                            // map under currentFile.
                            markChanged();

                            // Broadcast change to listeners
                            notifyLoaded(cacheFileName);
                        }
                    } else {
                        // selectFile with true merges the active map's items into the map stored
                        // for this file when they are different objects.
                        if (cacheFileName.equals(currentFile)) {
                            // Update the cache
                            selectFile(cacheFileName, true);

                            if (cacheFileName.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            // Marking a change means the next flushCache saves the loaded map back
                            // to its file.
                            markChanged();

                            // Broadcast change to listeners
                            notifyLoaded(cacheFileName);

                            loadingFile = "";
                        }
                    }
                }

            } else if ("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancellation for the file being loaded is reported, and the cache map is
                // left as it was.
                String cacheFileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFile)) {
                    notifyCancelled(cacheFileName);
                    loadingFile = "";
                }

            } else if ("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked so that mergeCacheFile does not ask for it
                // again. A missing normal load is reported as an error only when it is the file
                // being loaded.
                if (mergeAndDelete) {
                    // Save the file not found status to shared preferences
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if (cacheFileName != null && cacheFileName.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }

            } else if ("com.caldedex.djtruckolengbossremixterlengkapviral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.djtruckolengbossremixterlengkapviral.extra.MERGE_AND_DELETE", false);
                // Errors in a merge load are dropped without a broadcast. loadingFile is
                // unaffected, since mergeCacheFile never sets it.
                if (!mergeAndDelete) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
