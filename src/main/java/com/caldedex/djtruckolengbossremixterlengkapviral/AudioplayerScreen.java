/*
 * A subclass supplies the manager's action prefix and class, the resource ids and the callbacks,
 * and this class runs the cycle. onStart registers a local receiver and starts the load, and each
 * manager broadcast goes to onPlaylistBroadcast. A not-loaded reply builds and installs a fresh
 * playlist, then asks the manager to expand it and save it under the same file name. Loaded and
 * expanded replies list the current playlist in trackList. Track info uses one TrackInfoLookup at
 * a time, and a long press cancels the old one.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the two player screens share. On start the screen asks its PlaylistManager to load its
 * playlist file; when there is none yet, it makes a new playlist current and has it expanded from
 * its four arrays and saved. The loaded or expanded playlist's tracks are listed: a tap resolves
 * the track and plays it through AudioService, a long press looks up its info (dialog 3 while
 * looking up, then dialog 2).
 */
abstract class AudioplayerScreen extends Activity {
    /**
     * Dialog ids for showDialog, removeDialog and onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOOKING_UP = 3;

    // Action suffixes shared by both managers: prefix + "action.EXPAND", prefix + "broadcast.…"
    private static final String EXPAND = "action.EXPAND";

    /**
     * Placed before every manager action name this screen sends or listens for.
     */
    private final String managerPrefix;
    private final Class<?> manager;
    /**
     * String and array resource ids: the file name, the shown name, the base path, and the four
     * arrays the manager expands into tracks.
     */
    private final int fileRes, nameRes, basePathRes, filesRes, titlesRes, descriptionsRes, trackTypesRes;

    /**
     * All three actions lead to onPlaylistBroadcast, which tells them apart by action.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaylistBroadcast(intent.getAction());
        }
    };
    /**
     * The one running lookup, or null. onCreateDialog builds the progress dialog only while this
     * is set.
     */
    private TrackInfoLookup trackInfoTask;
    /**
     * Set by setTrackInfoText and read only when the info dialog is built.
     */
    private String trackInfoText = "";
    DetachingRecyclerView trackList;

    AudioplayerScreen(String managerPrefix, Class<?> manager, int fileRes, int nameRes, int basePathRes,
            int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
        this.managerPrefix = managerPrefix;
        this.manager = manager;
        this.fileRes = fileRes;
        this.nameRes = nameRes;
        this.basePathRes = basePathRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
    }

    /**
     * The subclass builds the manager's load request for the playlist file name.
     */
    abstract Intent createLoadIntent(String filename);

    /**
     * Where the current playlist is kept is up to the subclass. Listing and play both read it
     * through here.
     */
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    // The screen's ResolverCallback for the item
    abstract StreamResolver.Callback createResolverCallback(AudioItem item);

    // The screen's TrackInfoCallback, TrackInfoFallback and TrackInfoError
    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /**
     * Run at once, with no lookup or progress dialog, when the item has no URI.
     */
    abstract Runnable createTrackInfoFallback(AudioItem item);

    /**
     * Handed to each new TrackInfoLookup together with the listener.
     */
    abstract Runnable createTrackInfoError();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_screen);
        ((TextView) findViewById(R.id.playlist_name)).setText(nameRes);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // The three results this screen acts on, under its own prefix.
        filter.addAction(managerPrefix + Audioplayer_1614567848_e20f7854d6_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(managerPrefix + Audioplayer_1614567848_e20f7854d6_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(managerPrefix + Audioplayer_1614567848_e20f7854d6_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // The managers' broadcasts carry this category, and a filter without it would not match
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The load starts after the receiver is registered, so its reply cannot arrive unheard.
        startService(createLoadIntent(getString(fileRes)));
    }

    @Override
    protected void onStop() {
        // Replies that arrive while the screen is stopped are missed, but every onStart requests
        // the load again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Any lookup still running is cancelled along with the screen.
        stopTrackInfoTask();
        super.onDestroy();
    }

    private void onPlaylistBroadcast(String action) {
        // No playlist file could be loaded, so one is built from resources instead.
        if ((managerPrefix + Audioplayer_1614567848_e20f7854d6_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED).equals(action)) {
            Playlist playlist = new Playlist(getClass().getSimpleName(), getString(nameRes));
            playlist.basePath = getString(basePathRes);
            // Made current before the expand request goes out, so a playlist is already in place
            // when the reply is handled.
            setCurrentPlaylist(playlist);
            // Both managers read the same extra names
            Intent expand = new Intent(managerPrefix + EXPAND, null, this, manager);
            expand.putExtra(Audioplayer_1614567848_7d33820950_PlaylistManager.EXTRA_FILES_RES_ID, filesRes);
            expand.putExtra(Audioplayer_1614567848_7d33820950_PlaylistManager.EXTRA_TITLES_RES_ID, titlesRes);
            expand.putExtra(Audioplayer_1614567848_7d33820950_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsRes);
            expand.putExtra(Audioplayer_1614567848_7d33820950_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesRes);
            // This is the same file name onStart loads, so later loads read the saved result.
            expand.putExtra(Audioplayer_1614567848_7d33820950_PlaylistManager.EXTRA_FILENAME, getString(fileRes));
            expand.putExtra(Audioplayer_1614567848_7d33820950_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
            startService(expand);
        } else {
            // Both LOADED and EXPANDED end here. With no current playlist, the list is left as it
            // is.
            Playlist playlist = getCurrentPlaylist();
            if (playlist != null) {
                // Each time, a new adapter is made over the playlist's own track list.
                trackList.setAdapter(new TrackAdapter(playlist.tracks));
            }
        }
    }

    private void playTrack(AudioItem item) {
        // Resolution is handed to the subclass callback, and play below needs the resolved
        // StreamInfo.
        new StreamResolver(this).resolve(item, createResolverCallback(item));
    }

    /**
     * Starts AudioService on the resolved stream of the item.
     */
    void play(AudioItem item, StreamInfo streamInfo) {
        Playlist playlist = getCurrentPlaylist();
        // indexOf matches by identity, since AudioItem has no equals, so item must come from this
        // playlist's list. Otherwise -1 is sent and AudioService keeps its index.
        int trackIndex = playlist != null ? playlist.tracks.indexOf(item) : -1;
        startService(AudioService.createPlayIntent(this, streamInfo, item.title, trackIndex));
    }

    private void lookUpTrackInfo(AudioItem item) {
        // A new long press cancels the previous lookup first.
        stopTrackInfoTask();
        Uri uri = StreamResolver.uriOf(item);
        if (uri == null) {
            createTrackInfoFallback(item).run();
            return;
        }
        // Assigned before showDialog, because onCreateDialog builds the progress dialog only when
        // trackInfoTask is set.
        trackInfoTask = new TrackInfoLookup(this, uri, createTrackInfoListener(item), createTrackInfoError());
        showDialog(DIALOG_LOOKING_UP);
        trackInfoTask.start();
    }

    void stopTrackInfoTask() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel();
            // Cleared so that a later onCreateDialog for the progress dialog falls through to
            // Activity and returns nothing.
            trackInfoTask = null;
        }
    }

    /**
     * Drops the track info dialog, so the next showDialog makes it anew with the current info.
     */
    void resetTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Sets the text of the track info dialog: the given lines, leaving out empty ones.
     */
    void setTrackInfoText(String... lines) {
        // Example: ("Title: A", null, "", "Artist: B") gives two lines, Title: A and Artist: B,
        // joined by a newline.
        List<String> shown = new ArrayList<String>();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) shown.add(line);
        }
        trackInfoText = TextUtils.join("\n", shown);
    }

    /**
     * The labelled line for a tag, or null when the tag is empty.
     */
    String tagLine(int labelRes, String value) {
        // labelRes must be a format string that takes value. An empty or null value gives null,
        // which setTrackInfoText drops.
        return TextUtils.isEmpty(value) ? null : getString(labelRes, value);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The message is fixed when the dialog is built, which is why new text needs
            // resetTrackInfoDialog.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // A recreated screen has no lookup running, so it does not bring back the progress dialog
        if (id == DIALOG_LOOKING_UP && trackInfoTask != null) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.looking_up_track_info));
            // Backing out of the progress dialog cancels the lookup.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    stopTrackInfoTask();
                }
            });
            return dialog;
        }
        // Any other id, or the progress dialog when no lookup is set, falls through to Activity,
        // which returns null.
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * The playlist's own list is kept, not a copy.
         */
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.audioplayer_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Set on every bind, so a recycled row acts on the track it now shows.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
            holder.description.setText(holder.item.description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView description;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            // The listeners are set once per view, and the holder's item tells them which track to
            // act on.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            playTrack(item);
        }

        @Override
        public boolean onLongClick(View view) {
            lookUpTrackInfo(item);
            // Returning true consumes the long press, so onClick does not also play the track.
            return true;
        }
    }
}
