/*
 * Screen for one playlist whose state is kept by
 * Audioplayer_1614567848_e20f7854d6_PlaylistManager; playlist calls and load intents go to that
 * manager's static methods. A resolve first clears streamError, then ResolverCallback may store a
 * message, and onStreamResolved plays the stream or toasts that message. Track info ends in
 * TrackInfoCallback, TrackInfoFallback or TrackInfoError. The first two fill the info fields with
 * genre in place of a comment line, call refreshTrackInfo, set showingTrackInfo and show
 * DIALOG_TRACK_INFO.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Launcher screen of the remix playlist, run by Audioplayer_1614567848_e20f7854d6_PlaylistManager.
 * Its track info shows the genre of a track.
 */
public class Audioplayer_1614567848_e20f7854d6 extends AudioplayerScreen {
    // The message kept by the ResolverCallback for a track that cannot be played
    String streamError;
    // Track info, filled by TrackInfoCallback and TrackInfoFallback
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoYear;
    String infoDescription;
    /**
     * Set to true only by the info callback and the fallback, and never cleared here;
     * onCreateDialog returns null for the track info dialog until then.
     */
    boolean showingTrackInfo;

    /**
     * Passes the manager's action prefix, the manager class and this playlist's resource ids
     * (file, name, base path and the four parallel arrays) to AudioplayerScreen.
     */
    public Audioplayer_1614567848_e20f7854d6() {
        super(Audioplayer_1614567848_e20f7854d6_PlaylistManager.getActionPrefix(),
                Audioplayer_1614567848_e20f7854d6_PlaylistManager.class,
                R.string.Audioplayer_1614567848_e20f7854d6_playlist_file,
                R.string.Audioplayer_1614567848_e20f7854d6_playlist_name,
                R.string.Audioplayer_1614567848_e20f7854d6_base_path,
                R.array.Audioplayer_1614567848_e20f7854d6_files,
                R.array.Audioplayer_1614567848_e20f7854d6_titles,
                R.array.Audioplayer_1614567848_e20f7854d6_descriptions,
                R.array.Audioplayer_1614567848_e20f7854d6_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        // Like the next two overrides, this only forwards to the manager, which holds the current
        // playlist.
        return Audioplayer_1614567848_e20f7854d6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1614567848_e20f7854d6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1614567848_e20f7854d6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamResolver.Callback createResolverCallback(AudioItem item) {
        // Reset for every resolve, so an error message from an earlier track cannot be toasted for
        // this one.
        streamError = null;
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
        // A null stream with no stored message ends silently.
        if (streamInfo != null) {
            play(item, streamInfo);
        } else if (streamError != null) {
            Toast.makeText(this, streamError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads every info field, so the callers set all of them first; genre takes the fourth line,
     * where Audioplayer_1614567848_7d33820950 shows a comment.
     */
    void refreshTrackInfo() {
        setTrackInfoText(infoTitle,
                tagLine(R.string.track_info_artist, infoArtist),
                tagLine(R.string.track_info_album, infoAlbum),
                tagLine(R.string.track_info_year, infoYear),
                tagLine(R.string.track_info_genre, infoGenre),
                infoDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only info filled in by this instance is shown: a recreated screen brings back no empty one
        if (id == DIALOG_TRACK_INFO && !showingTrackInfo) return null;
        return super.onCreateDialog(id);
    }

    /**
     * Bound to one item, so the resolved stream is handed back with the item it was requested for.
     */
    static final class ResolverCallback implements StreamResolver.Callback {

        /**
         * The item this callback was made for, handed back with the result.
         */
        final AudioItem item;

        ResolverCallback(Audioplayer_1614567848_e20f7854d6 activity, AudioItem audioitem)
        {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void onResolved(StreamInfo streamInfo)
        {
            // A null streamInfo is passed on too, and onStreamResolved then shows streamError if
            // one was stored.
            owner.onStreamResolved(item, streamInfo);
        }

        @Override
        public final void onMessage(String message, int code)
        {
            // Only the messages for codes -3 and NO_STREAM are kept
            if(code == -3 || code == StreamResolver.NO_STREAM)
                owner.streamError = message;
        }

        /**
         * The screen whose streamError and onStreamResolved this callback uses.
         */
        final Audioplayer_1614567848_e20f7854d6 owner;
    }

    /**
     * Fills the screen's info fields for one item from a looked-up TrackInfo, then shows the track
     * info dialog. Title and description always come from the item, never from the response.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        final AudioItem item;

        TrackInfoCallback(Audioplayer_1614567848_e20f7854d6 activity, AudioItem audioitem)
        {
            owner = activity;
            item = audioitem;
        }

        /**
         * A null info clears artist, album and genre so values from an earlier track are not shown.
         * Year is always cleared.
         */
        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // The lookup dialog is removed before the track info dialog is shown.
            owner.removeDialog(DIALOG_LOOKING_UP);
            owner.stopTrackInfoTask();
            owner.infoTitle = item.title;
            if(info != null)
            {
                owner.infoArtist = info.artist;
                owner.infoAlbum = info.album;
                // Genre is read from the response here, where the other screen reads year.
                owner.infoGenre = info.genre;
            } else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            owner.infoYear = "";
            owner.infoDescription = item.description;
            owner.refreshTrackInfo();
            // Must be true before showDialog, or onCreateDialog returns null and no dialog
            // appears.
            owner.showingTrackInfo = true;
            owner.resetTrackInfoDialog();
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        final Audioplayer_1614567848_e20f7854d6 owner;
    }

    /**
     * Fallback used when no info can be looked up: it shows the item's own title and description
     * with every other field empty.
     */
    static final class TrackInfoFallback implements Runnable {

        final AudioItem item;

        TrackInfoFallback(Audioplayer_1614567848_e20f7854d6 activity, AudioItem audioitem)
        {
            owner = activity;
            item = audioitem;
        }

        /**
         * Fallback that shows only the item's own title and description with every looked-up field
         * empty. Unlike the info callback, it resets the dialog before refreshing.
         */
        @Override
        public final void run()
        {
            owner.removeDialog(DIALOG_LOOKING_UP);
            owner.stopTrackInfoTask();
            // Runs while the fields still hold the previous values, before any of them is
            // reassigned.
            owner.resetTrackInfoDialog();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoYear = "";
            owner.infoDescription = item.description;
            owner.refreshTrackInfo();
            // Set before showDialog for the same reason as in TrackInfoCallback.
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        final Audioplayer_1614567848_e20f7854d6 owner;
    }

    /**
     * Ends a failed lookup: removes the lookup dialog and toasts unable_to_get_track_info, leaving
     * the info fields and showingTrackInfo as they were.
     */
    static final class TrackInfoError implements Runnable {

        TrackInfoError(Audioplayer_1614567848_e20f7854d6 activity)
        {
            owner = activity;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(DIALOG_LOOKING_UP);
            // The lookup dialog is removed first.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1614567848_e20f7854d6 owner;
    }
}
