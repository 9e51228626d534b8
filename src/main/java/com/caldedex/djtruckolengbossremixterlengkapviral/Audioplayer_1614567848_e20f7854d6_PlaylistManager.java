package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs loading, saving, and expanding of a Playlist.
 *
 * To start this service, use one of the methods provided.
 */

public class Audioplayer_1614567848_e20f7854d6_PlaylistManager extends IntentService {
  // ACTIONS

  /**
   * Begins loading a playlist.
   */
  private static final String ACTION_LOAD = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567848_e20f7854d6" +
      ".PlaylistManager.action.LOAD";

  /**
   * Begins expanding the current playlist.
   */
  private static final String ACTION_EXPAND = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567848_e20f7854d6" +
      ".PlaylistManager.action.EXPAND";

  /**
   * Begins saving the current playlist.
   */
  private static final String ACTION_SAVE = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567848_e20f7854d6" +
      ".PlaylistManager.action.SAVE";

  /**
   * Begins cancelling the current operation.
   */
  private static final String ACTION_CANCEL = "com.caldedex.djtruckolengbossremixterlengkapviral" +
      ".Audioplayer_1614567848_e20f7854d6.PlaylistManager" +
      ".action.CANCEL";

  // PARAMETERS OF CALLS TO THIS SERVICE
  private static final String PARAM_DOMAIN = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567848_e20f7854d6.PlaylistManager";
  /**
   * Extra keys for intents sent to and broadcast by this service. Senders and receivers must use
   * these exact strings.
   */
  private static final String EXTRA_FILENAME = "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILES_RES_ID =
      "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS =
      "com.caldedex.djtruckolengbossremixterlengkapviral.PlaylistManager.extra.STATUS";

  // BROADCAST ACTION SUFFIXES TO BE SENT BY THIS SERVICE

  /**
   * Action to be broadcast when this service finishes loading a playlist.
   */
  public static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";

  /**
   * Action to be broadcast when something prevents this service from finishing loading a
   * playlist. This may be because the playlist does not exist, or because an error occurred while
   * loading the playlist.
   */
  public static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Action to be broadcast when this service finishes expanding a playlist.
   */
  public static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

  /**
   * Action to be broadcast when this service finishes saving a playlist.
   */
  public static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

  /**
   * Action to be broadcast when an operation fails or is cancelled.
   */
  public static final String ACTION_ERROR = "broadcast.ERROR";

  /**
   * Static, so the current playlist is shared by every instance of this service and lasts as long
   * as the process.
   */
  private static Playlist currentPlaylist;
  /**
   * storage, expander and cancelled are volatile because onStartCommand and onDestroy use them on
   * the main thread while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistStorage storage;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1614567848_e20f7854d6_PlaylistManager() {
    super("Audioplayer_1614567848_e20f7854d6_PlaylistManager");
  }

  /**
   * Broadcast actions are this prefix plus a suffix, e.g. PARAM_DOMAIN + "." + "broadcast.ERROR".
   * Receivers must register for the full string.
   */
  public static String getActionPrefix() {
    return new StringBuilder()
      .append(PARAM_DOMAIN)
      .append('.')
      .toString();
  }

  /**
   * Creates a set of required parameters for making a call to this service with ACTION_LOAD as
   * the action.
   *
   * @param context  of the app.
   * @param filename of the file to load the playlist from.
   * @return an intent for making calls to this service with LOAD action.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614567848_e20f7854d6_PlaylistManager
      .class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the freshness check, so playlists loaded through this intent
    // are never reported STALE.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable, cancelled, had an error or is stale, and
   * status records which. Only a successful read sets FRESH and hands the playlist to
   * AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    storage = new Playlist.PlaylistStorage();
    Playlist playlist = null;
    try {
      // Taken before opening the file, so the time spent opening does not add to the measured
      // age.
      long now = System.currentTimeMillis();

      storage.openFile(this, filename);
      // No status is set here. onHandleIntent then reports CANCELLED_LOADING if storage was
      // cancelled, otherwise NOT_LOADED with the status still LOADING.
      if (storage.isCancelled() || storage.hasError()) {
          return playlist;
      }
      // check freshness of loaded playlist
      long ageMillis = now - storage.savedTimeMillis;
      // A negative age (saved time later than now) also counts as stale. Example: a maximum of
      // 86400000 with a file saved 90000000 ms ago gives STALE, and the playlist is never read.
      if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = storage.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // pass the loaded playlist on to AudioService
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Returns the status saved most recently by this service.
   *
   * @param contextWrapper activity context.
   * @return PlaylistStatus associated with the most recent action of this service, or
   * UNKNOWN if none was ever set..
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Read from shared preferences rather than the field, so callers without a service instance
    // see the last status written by any instance.
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PARAM_DOMAIN, MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      // valueOf throws if the stored name is no longer a PlaylistStatus constant, so renaming
      // constants breaks reading statuses already saved.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Returns true if this service is currently expanding a playlist.
   *
   * @param contextWrapper activity context.
   * @return true if this service is currently expanding a playlist.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if this service is currently loading or expanding a playlist.
   *
   * @param contextWrapper activity context.
   * @return true if this service is currently loading or expanding a playlist.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    // EXPANDING counts here and also in isSaving, so callers must not treat loading and saving as
    // exclusive.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if this service is currently saving or expanding a playlist.
   *
   * @param contextWrapper activity context.
   * @return true if this service is currently saving or expanding a playlist.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns the current playlist, which is the most recently loaded or expanded playlist
   * unless it has been set otherwise.
   *
   * @return the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Replaces the playlist shared by all instances. onHandleIntent calls this before broadcasting,
   * so receivers calling getCurrentPlaylist see the new one.
   */
  static void setCurrentPlaylist(Playlist playlist) {
	  currentPlaylist = playlist;
  }

  /**
   * Any null or empty argument, or an IOException while writing, ends in ERROR_SAVING and an error
   * broadcast. Success sets SAVED and broadcasts the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      storage = new Playlist.PlaylistStorage(playlist);
      try {

        storage.writePlaylist(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Skips the error reporting below, which is reached only on invalid input or a failed
        // write.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the field and the stored preference in step. The field feeds the broadcasts, the
   * preference feeds the static getters.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    saveStatusPreference("STATUS", value);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatusPreference(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PARAM_DOMAIN, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit() writes synchronously, so the status is stored before the broadcast that follows
        // and receivers calling getStatus see it.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status tells receivers which operation failed or was cancelled. Filename and playlist ID
    // are added only when known.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Loading is cancelled on destroy, but not while the status is SAVING, so a save in progress
    // is left to finish.
    if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() ||
        storage.isSaving())) {
      storage.loadMode = Playlist.PlaylistStorage.LoadMode.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time. A CANCEL intent reaches
   * onStartCommand on the main thread first, so it can affect work already running here.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // load action
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the maximum age is one day.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation takes precedence over any loaded result. The playlist is then discarded
          // and CANCELLED_LOADING is broadcast.
          if (cancelled ||
              (storage != null && storage.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist == null) {
              // NOT_LOADED carries the status (NOT_FOUND, STALE, ERROR_LOADING or LOADING) so
              // receivers can tell why.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);

            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers calling getCurrentPlaylist get this
              // playlist.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        // expand action
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.id;

          // get resource IDs of arrays of track info strings
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          // get filename to be used to save playlist after expansion, if save is to
          // happen after expansion
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpansion = false;
          // An empty filename turns saving off. With a null one the flag still applies, and
          // savePlaylist then ends in ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          Playlist expandedPlaylist = null;
          // A cancel received before expansion begins skips it entirely.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else {
            // get resources
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              // expand the playlist
              expander.basePath = playlist.basePath;
              expander.descriptionPrefix = playlist.descriptionPrefix;
              expander.titlePrefix = playlist.titlePrefix;
              expander.defaultTrackType = playlist.defaultTrackType;
              expandedPlaylist =
                  expander.expand(files, titles, descriptions, trackTypes)
                      .build();
            }
          }
          // A cancel during expansion wins over any result, so a cancelled expansion is neither
          // made current nor saved.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // pass the expanded playlist on to AudioService
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before broadcasting. A requested save afterwards moves the status on from
            // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
            setCurrentPlaylist(expandedPlaylist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (saveAfterExpansion) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a null or empty filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Handled here because onHandleIntent would only see this intent after the running work
        // had finished.
        cancelled = true;
        if (storage != null) {
          storage.loadMode = Playlist.PlaylistStorage.LoadMode.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued for onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
