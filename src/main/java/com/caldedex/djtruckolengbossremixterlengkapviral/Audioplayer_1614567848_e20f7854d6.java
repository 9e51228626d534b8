package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Launcher screen of the remix playlist, run by Audioplayer_1614567848_e20f7854d6_PlaylistManager.
 * Its track info shows the genre of a track.
 */
public class Audioplayer_1614567848_e20f7854d6 extends AudioplayerScreen {
    // The message kept by the resolver callback ($16) for a track that cannot be played
    String streamError;
    // Track info, filled by $17 and $18
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoYear;
    String infoDescription;
    boolean showingTrackInfo;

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
        streamError = null;
        return new Audioplayer_1614567848_e20f7854d6$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1614567848_e20f7854d6$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1614567848_e20f7854d6$18(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audioplayer_1614567848_e20f7854d6$19(this);
    }

    /**
     * Plays the resolved stream, or shows the message kept for a track that has none.
     */
    void onStreamResolved(AudioItem item, StreamInfo streamInfo) {
        if (streamInfo != null) {
            play(item, streamInfo);
        } else if (streamError != null) {
            Toast.makeText(this, streamError, Toast.LENGTH_LONG).show();
        }
    }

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
}
