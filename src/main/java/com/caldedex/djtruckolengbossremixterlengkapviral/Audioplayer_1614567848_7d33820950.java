/*
 * Screen for one playlist whose state is kept by
 * Audioplayer_1614567848_7d33820950_PlaylistManager; every playlist and load-intent call is passed
 * on to that manager's static methods. Playback runs in three steps: createResolverCallback clears
 * statusMessage, ResolverCallback may store a message, and onStreamResolved then either plays the
 * stream or toasts that message. Track info ends in one of TrackInfoCallback, TrackInfoFallback or
 * TrackInfoError, and each first removes the lookup dialog. The first two then fill the info
 * fields, call refreshTrackInfo, set infoReady and show DIALOG_TRACK_INFO. The nested classes are
 * static and reach the screen only through their outer field.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Launcher screen of the truck playlist, run by Audioplayer_1614567848_7d33820950_PlaylistManager.
 * Its track info shows the year of a track.
 */
public class Audioplayer_1614567848_7d33820950 extends AudioplayerScreen {
    // The message kept by the ResolverCallback for a track that cannot be played
    String statusMessage;
    // Track info, filled by TrackInfoCallback and TrackInfoFallback
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set to true only by TrackInfoCallback and TrackInfoFallback, and never cleared in this
     * class; onCreateDialog refuses the track info dialog until it is true.
     */
    boolean infoReady;

    /**
     * Hands the manager's action prefix, the manager class and this playlist's resource ids to
     * AudioplayerScreen: the file, name and base path, plus the parallel arrays of files, titles,
     * descriptions and track types.
     */
    public Audioplayer_1614567848_7d33820950() {
        super(Audioplayer_1614567848_7d33820950_PlaylistManager.getActionPrefix(),
                Audioplayer_1614567848_7d33820950_PlaylistManager.class,
                R.string.Audioplayer_1614567848_7d33820950_playlist_file,
                R.string.Audioplayer_1614567848_7d33820950_playlist_name,
                R.string.Audioplayer_1614567848_7d33820950_base_path,
                R.array.Audioplayer_1614567848_7d33820950_files,
                R.array.Audioplayer_1614567848_7d33820950_titles,
                R.array.Audioplayer_1614567848_7d33820950_descriptions,
                R.array.Audioplayer_1614567848_7d33820950_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        // This override and the two after it only forward to the manager's static methods, so the
        // current playlist lives there and not in this screen.
        return Audioplayer_1614567848_7d33820950_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1614567848_7d33820950_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1614567848_7d33820950_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamResolver.Callback createResolverCallback(AudioItem item) {
        // Cleared before each new resolve, so a message left over from an earlier track is never
        // toasted for this one.
        statusMessage = null;
        return new ResolverCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new TrackInfoError(this);
    }

    /**
     * Plays the resolved stream, or shows the message kept for a track that has none.
     */
    void onStreamResolved(AudioItem item, StreamInfo streamInfo) {
        // With no stream and no stored message nothing is shown; the only messages stored are
        // those that ResolverCallback.onMessage accepts.
        if (streamInfo != null) {
            play(item, streamInfo);
        } else if (statusMessage != null) {
            Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the dialog text from the info fields, so all of them must be set before this runs.
     * Each of the four middle values goes through tagLine together with its label resource.
     */
    void refreshTrackInfo() {
        setTrackInfoText(infoTitle,
                tagLine(R.string.track_info_artist, infoArtist),
                tagLine(R.string.track_info_album, infoAlbum),
                tagLine(R.string.track_info_year, infoYear),
                tagLine(R.string.track_info_comment, infoComment),
                infoDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only info filled in by this instance is shown: a recreated screen brings back no empty one
        if (id == DIALOG_TRACK_INFO && !infoReady) return null;
        return super.onCreateDialog(id);
    }

    /**
     * Listener for resolving the item's track. The resolved track is handed to the outer instance
     * together with its item.
     */
    static final class ResolverCallback implements StreamResolver.Callback {
        /**
         * The screen whose statusMessage and onStreamResolved this callback uses.
         */
        final Audioplayer_1614567848_7d33820950 outer;

        final AudioItem item;

        ResolverCallback(Audioplayer_1614567848_7d33820950 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResolved(StreamInfo track) {
            // A null track is passed on as well; onStreamResolved then falls back to any stored
            // message.
            outer.onStreamResolved(item, track);
        }

        @Override
        public final void onMessage(String message, int reason) {
            // Only reasons -3 and NO_STREAM update the outer statusMessage; messages with any other
            // reason are ignored.
            if (reason == -3 || reason == StreamResolver.NO_STREAM)
                outer.statusMessage = message;
        }
    }

    /**
     * Fills the outer info fields for the item and then shows the track info dialog. Title and
     * description always come from the item. Artist, album and year come from the response, or are
     * empty strings when it is null.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audioplayer_1614567848_7d33820950 outer;

        final AudioItem item;

        TrackInfoCallback(Audioplayer_1614567848_7d33820950 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfoResponse) {
            // The lookup dialog is removed before the track info dialog is shown.
            outer.removeDialog(DIALOG_LOOKING_UP);
            outer.stopTrackInfoTask();
            outer.infoTitle = item.title;
            // The null branch overwrites the old values instead of keeping them, so artist, album
            // or year from an earlier track cannot show up here.
            if (trackInfoResponse != null) {
                outer.infoArtist = trackInfoResponse.artist;
                outer.infoAlbum = trackInfoResponse.album;
                outer.infoYear = trackInfoResponse.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // Nothing here supplies a comment, so the comment line always gets an empty value.
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.refreshTrackInfo();
            // Set before showDialog, because onCreateDialog returns null for DIALOG_TRACK_INFO
            // while this is false.
            outer.infoReady = true;
            outer.resetTrackInfoDialog();
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fills the info fields with only the item's title and description, leaving artist, album, year
     * and comment empty, then shows the track info dialog. Here resetTrackInfoDialog runs before the
     * fields are filled, whereas TrackInfoCallback runs it after.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1614567848_7d33820950 outer;

        final AudioItem item;

        TrackInfoFallback(Audioplayer_1614567848_7d33820950 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_LOOKING_UP);
            outer.stopTrackInfoTask();
            // Runs before any field is assigned, while the fields still hold the previous track's
            // values.
            outer.resetTrackInfoDialog();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.refreshTrackInfo();
            // As in TrackInfoCallback, this must come before showDialog for onCreateDialog to
            // build the dialog.
            outer.infoReady = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the lookup dialog and shows the unable_to_get_track_info message.
     */
    static final class TrackInfoError implements Runnable {
        final Audioplayer_1614567848_7d33820950 outer;

        TrackInfoError(Audioplayer_1614567848_7d33820950 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // No info field and no infoReady is touched, so a dialog filled before keeps its old
            // values.
            outer.removeDialog(DIALOG_LOOKING_UP);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
