/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeps the result
 * in a process-wide static, and reports each outcome through local broadcasts. Callers send
 * ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents, which onHandleIntent runs one at a time.
 * ACTION_CANCEL is acted on at once in onStartCommand on the main thread, by flagging the storage
 * and expander objects the worker is using. Each status change goes both to a volatile field and
 * to shared preferences, so other components can poll the state through getStatus. Expand and save
 * work on whatever playlist a prior load, expand or setCurrentPlaylist left in currentPlaylist.
 */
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

public class Audioplayer_1614567848_7d33820950_PlaylistManager extends IntentService {

	/**
	 * NAMESPACE prefixes the actions and broadcasts and also names the SharedPreferences file that
	 * holds the status.
	 */
	private static final String NAMESPACE = "com.caldedex.djtruckolengbossremixterlengkapviral.Audioplayer_1614567848_7d33820950.PlaylistManager";

	private static final String ACTION_LOAD = NAMESPACE + ".action.LOAD";
	private static final String ACTION_SAVE = NAMESPACE + ".action.SAVE";
	private static final String ACTION_EXPAND = NAMESPACE + ".action.EXPAND";
	private static final String ACTION_CANCEL = NAMESPACE + ".action.CANCEL";

	/**
	 * These are sent only through LocalBroadcastManager, so receivers must register with it rather
	 * than with the system.
	 */
	private static final String BROADCAST_ERROR = NAMESPACE
			+ ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = NAMESPACE
			+ ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = NAMESPACE
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = NAMESPACE
			+ ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = NAMESPACE
			+ ".broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_FILENAME = "com.caldedex.djtruckolengbossremixterlengkapviral."
			+ "PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.caldedex.djtruckolengbossremixterlengkapviral."
			+ "PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.caldedex.djtruckolengbossremixterlengkapviral."
			+ "PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.djtruckolengbossremixterlengkapviral."
			+ "PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.caldedex.djtruckolengbossremixterlengkapviral."
			+ "PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.caldedex.djtruckolengbossremixterlengkapviral."
			+ "PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.djtruckolengbossremixterlengkapviral."
			+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.djtruckolengbossremixterlengkapviral."
			+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.djtruckolengbossremixterlengkapviral."
			+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which the PlaylistStatus constant name is stored in the NAMESPACE preferences.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only tests age when
	 * maxAgeMillisecs > 0. A load built here therefore reads a saved file of any age. Without the
	 * extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1614567848_7d33820950_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These checks read the persisted status, not the instance field, so any component in the
	 * process can call them. A status stays as last written until the next setStatus, even after
	 * the service is gone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Shared between the service's worker thread and callers with no synchronization; load and
	 * expand replace it, and save reads it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1614567848_7d33820950_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getActionPrefix() {
		return NAMESPACE + ".";
	}

	/**
	 * Returns UNKNOWN when the key is absent. The stored value is always written from name(), so
	 * valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper
				.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_STATUS)) {
				String value = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
	}

	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * replaces it on each load and save.
	 */
	private volatile Playlist.PlaylistStorage playlistStorage;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Mirrors the last value written to preferences. onDestroy and every EXTRA_STATUS broadcast
	 * read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by ACTION_CANCEL and never cleared. Every later intent this instance handles sees
	 * it as true.
	 */
	private volatile boolean cancelled;

	private static Playlist currentPlaylist;

	public Audioplayer_1614567848_7d33820950_PlaylistManager() {
		super("Audioplayer_1614567848_7d33820950_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// A save in progress is allowed to finish; only reads and writes outside SAVING are
		// switched to CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null) {
				if (playlistStorage.isLoading() || playlistStorage.isSaving()) {
					playlistStorage.loadMode = Playlist.PlaylistStorage.LoadMode.CANCELLED;
				}
			}
		}
		// Unlike storage, the expander is cancelled whatever the current status.
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		long maxAge;
		Resources resources;
		Playlist expandedPlaylist;

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only to intents not built by createLoadIntent.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				Playlist loadedPlaylist;

				if (filename != null && !"".equals(filename)) {

					loadedPlaylist = loadPlaylist(filename, maxAge);

					// Any cancel flag throws away a playlist that was already read.
					// playlistExpander may be one left over from an earlier expand in this same
					// instance.
					if (cancelled
							|| (playlistStorage != null && playlistStorage
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							Intent loadBroadcastIntent = new Intent();
							loadBroadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							loadBroadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							loadBroadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							loadBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							// Broadcasts the Intent
							localBroadcastManager.sendBroadcast(loadBroadcastIntent);
						} else {
							Intent loadBroadcastIntent = new Intent();
							loadBroadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadBroadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
							// stays LOADING if the storage reported an error without throwing.
							loadBroadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							loadBroadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							// Broadcasts the Intent
							localBroadcastManager.sendBroadcast(loadBroadcastIntent);
						}
					}

				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				expandedPlaylist = null;

				boolean save;

				Playlist currentPlaylist = Audioplayer_1614567848_7d33820950_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;

					// Each ID defaults to 0, which is not a valid resource ID, so callers must
					// supply all four arrays.
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null one still obeys the extra;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if ("".equals(filename)) {
						save = false;
					} else {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// This only catches a cancel that arrived before expansion started. A cancel
					// during expand() goes through playlistExpander.cancel() and is detected after
					// it.
					if (cancelled) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						resources = getResources();
						if (resources != null) {
							// The expander takes the id, name and metadata from the current
							// playlist, and the tracks from four parallel string arrays.
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.name);
							String[] filesArray = resources
									.getStringArray(filesResId);
							String[] titlesArray = resources
									.getStringArray(titlesResId);
							String[] descriptionsArray = resources
									.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources
									.getStringArray(trackTypesResId);
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.category = currentPlaylist.category;
							expandedPlaylist = playlistExpander
									.expand(filesArray,
											titlesArray,
											descriptionsArray,
											trackTypesArray).build();
						}
					}

					// A cancel during expansion takes priority over any result that was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast goes out and before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent expandBroadcastIntent = new Intent();
							expandBroadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandBroadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1614567848_7d33820950_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandBroadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							// Broadcasts the Intent
							localBroadcastManager
									.sendBroadcast(expandBroadcastIntent);
							// Saving runs after the EXPANDED broadcast, so the persisted status
							// ends as SAVED or ERROR_SAVING, not EXPANDED.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Expand needs a playlist from a prior load, expand or setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus( PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist; if none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Handled in onStartCommand()

			}

		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job already
	 * running. The same intent later reaches onHandleIntent, where it does nothing. stopSelf then
	 * ends the service, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.loadMode = Playlist.PlaylistStorage.LoadMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Filename and playlist id are added only when known; the status name is always added.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcasts the Intent
		localBroadcastManager.sendBroadcast(broadcastIntent);

	}

	/**
	 * Example: with maxAge 86400000 and a file saved two days ago, age is 172800000, which is more
	 * than the max, so the status is STALE and null is returned. A negative age, meaning a saved
	 * time in the future, is also stale. When the storage is cancelled or has an error, nothing is
	 * read and the status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		boolean stale = false;
		long now;
		long age = 0;
		playlistStorage = new Playlist.PlaylistStorage();
		Playlist playlist = null;

		try {
			now = System.currentTimeMillis();
			playlistStorage.openFile(this, filename);
			if (!playlistStorage.isCancelled() && !playlistStorage.hasError()) {
				age = now - playlistStorage.savedTimeMillis;
				if (maxAgeMillisecs > 0) {
					if (age < 0 || age > maxAgeMillisecs) {
						stale = true;
					}
				}
				if (stale) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStorage.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			e.printStackTrace();
		}

		return playlist;

	}

	/**
	 * Replacing playlistStorage while the status is SAVING keeps onDestroy from cancelling the
	 * write. Only a successful write returns early; a null playlist, a missing filename or an
	 * IOException all end in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus( PlaylistStatus.SAVING);
			playlistStorage =  new Playlist.PlaylistStorage(
					playlist);
			try {
				playlistStorage.writePlaylist(this, filename);
				setStatus( PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * The field is updated first, so broadcasts sent right after include the new value.
	 */
	private void setStatus(PlaylistStatus value) {

		status = value;
		saveStatus(PREFS_STATUS, status);

	}

	private void saveStatus(String key, PlaylistStatus value) {

		SharedPreferences preferences = getSharedPreferences(NAMESPACE,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value once this returns.
				editor.commit();
			}
		}

	}

	/**
	 * Carries only the filename; receivers read the playlist through getCurrentPlaylist.
	 */
	private void broadcastPlaylistSaved(String filename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcasts the Intent
		localBroadcastManager.sendBroadcast(broadcastIntent);

	}

}
