package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Launcher screen of the truck playlist, run by Audioplayer_1614567848_7d33820950_PlaylistManager.
 * Its track info shows the year of a track.
 */
public class Audioplayer_1614567848_7d33820950 extends AudioplayerScreen {
    // The message kept by the resolver callback ($16) for a track that cannot be played
    String statusMessage;
    // Track info, filled by $17 and $18
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean infoReady;

    public Audioplayer_1614567848_7d33820950() {
        super(Audioplayer_1614567848_7d33820950_PlaylistManager.getPackagePrefix(),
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
        statusMessage = null;
        return new Audioplayer_1614567848_7d33820950$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1614567848_7d33820950$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1614567848_7d33820950$18(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audioplayer_1614567848_7d33820950$19(this);
    }

    /**
     * Plays the resolved stream, or shows the message kept for a track that has none.
     */
    void onStreamResolved(AudioItem item, StreamInfo streamInfo) {
        if (streamInfo != null) {
            play(item, streamInfo);
        } else if (statusMessage != null) {
            Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
        }
    }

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
}
