/*
 * Playback runs in two steps. onStartCommand accepts only a PLAY intent with a data URI, records
 * the requested index in the shared static playlist, and calls play, which replaces any old
 * MediaPlayer, goes foreground and prepares asynchronously. MediaPlayer then drives the rest
 * through the listener methods: onPrepared starts playback, while completion and errors both go to
 * stop, which releases the player, removes the notification and ends the service.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The app's playback service. The playlist managers hand it the playlist they loaded or expanded,
 * which becomes the playlist it plays from.
 *
 * Plays the stream of a PLAY intent with MediaPlayer, in the foreground with the track's title
 * while it plays. A new track replaces the one playing; the service stops itself when the track
 * ends or fails.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY = "com.caldedex.djtruckolengbossremixterlengkapviral.AudioService.action.PLAY";
    static final String EXTRA_TITLE = "com.caldedex.djtruckolengbossremixterlengkapviral.AudioService.extra.TITLE";
    static final String EXTRA_TRACK_INDEX = "com.caldedex.djtruckolengbossremixterlengkapviral.AudioService.extra.TRACK_INDEX";

    private static final String CHANNEL_ID = "playback";
    /**
     * One id for every track, so each new track's notification replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 1;

    // The playlist that playback runs from, as last loaded or expanded by a playlist manager
    static volatile Playlist playlist;

    /**
     * Null whenever nothing is prepared or playing, and at most one exists at a time.
     */
    MediaPlayer player;

    /**
     * Both callbacks just replace the volatile static playlist, so a write from any thread is seen
     * by the next start command, with no instance needed.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * An intent that plays the stream of the track at trackIndex of the playlist.
     */
    static Intent createPlayIntent(Context context, StreamInfo streamInfo, String title, int trackIndex) {
        // The stream URI goes in as the intent data, which onStartCommand requires to be non-null.
        Intent intent = new Intent(ACTION_PLAY, streamInfo.uri, context, AudioService.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other intent is ignored. START_NOT_STICKY keeps the system from recreating the
        // service after it is killed unless new start requests are pending.
        if (intent != null && ACTION_PLAY.equals(intent.getAction()) && intent.getData() != null) {
            Playlist current = playlist;
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // An index of -1, for example from a track not found in the playlist, leaves the
            // playlist's trackIndex as it was.
            if (current != null && trackIndex >= 0) {
                current.trackIndex = trackIndex;
            }
            play(intent.getData(), intent.getStringExtra(EXTRA_TITLE));
        }
        return START_NOT_STICKY;
    }

    private void play(Uri uri, String title) {
        // Released first, so a new track never plays over the old one.
        releasePlayer();
        // Goes foreground before the prepare starts, with the track's title in the notification.
        startForeground(NOTIFICATION_ID, buildNotification(title));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(this, uri);
            // Returns at once, and onPrepared starts playback when the stream is ready.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A source that cannot be set ends the service the same way a playback error does.
            stop();
        }
    }

    private android.app.Notification buildNotification(String title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from Android O. Registering the same id on every play does not
            // create a second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing, so the user cannot swipe the notification away while the track plays.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        // true marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared so that later calls from stop and onDestroy skip a second release.
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
