/*
 * Opens each launcher screen through Robolectric as Android would and checks its jobs. These are
 * expanding and saving on first open then reading the file on the next, playing a tapped track
 * through AudioService, and showing track info on a long press. Robolectric only records the
 * services a screen starts, so runUntil idles the main looper, creates and starts each recorded
 * service, and polls a condition against a deadline. Playback and metadata come from Robolectric
 * shadows keyed on each placeholder track's raw resource URI.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screens' jobs, each from a launcher screen as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Keeps every service run, in start order, so the last entry is the newest.
   */
  private final List<Service> services = new ArrayList<>();

  /** Idles the main looper and runs the services started, as Android would, until done. */
  void runUntil(BooleanSupplier done) throws Exception {
    long deadline = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      // Advancing the clock 10 ms per round also runs delayed posts, such as the end of a 1000 ms
      // track.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Intent started;
      // Drains every recorded start each round; each call consumes one intent.
      while ((started = shadowOf(app).getNextStartedService()) != null) {
        Class<? extends Service> type =
            Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        // Every service gets startId 1 and no flags.
        services.add(Robolectric.buildService(type, started).create().startCommand(0, 1).get());
      }
      Thread.sleep(5);
    }
  }

  <T extends AudioplayerScreen> ActivityController<T> open(Class<T> type) throws Exception {
    // setup takes the screen through create, start, resume and visible, as a launch does.
    ActivityController<T> screen = Robolectric.buildActivity(type).setup();
    // Rows in the list mean the playlist reached the adapter and was laid out.
    runUntil(() -> screen.get().trackList.getChildCount() > 0);
    return screen;
  }

  private static List<String> titles(AudioplayerScreen screen) {
    List<String> titles = new ArrayList<>();
    // Counts only attached rows, so the titles are those laid out, not the whole adapter.
    for (int i = 0; i < screen.trackList.getChildCount(); i++) {
      View item = screen.trackList.getChildAt(i);
      titles.add(((TextView) item.findViewById(R.id.track_title)).getText().toString());
    }
    return titles;
  }

  private static View track(AudioplayerScreen screen, int position) {
    // Gives null for a position not laid out, and then itemView throws NullPointerException.
    RecyclerView.ViewHolder holder = screen.trackList.findViewHolderForAdapterPosition(position);
    return holder.itemView;
  }

  /** The stream of a placeholder track: its raw resource, named without the file's extension. */
  private DataSource raw(String name) {
    return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + name));
  }

  /** The text of the shown track info dialog, or null while there is none. */
  private static String trackInfo() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A progress dialog shown during the lookup is not taken as the answer.
    if (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog) return null;
    return shadowOf((AlertDialog) dialog).getMessage().toString();
  }

  @Test
  public void firstOpenExpandsTheArraysAndSavesThemSecondOpenReadsTheFile() throws Exception {
    ActivityController<Audioplayer_1614567848_e20f7854d6> first =
        open(Audioplayer_1614567848_e20f7854d6.class);
    List<String> arrayTitles = Arrays.asList(
        app.getResources().getStringArray(R.array.Audioplayer_1614567848_e20f7854d6_titles));
    assertEquals(arrayTitles, titles(first.get()));
    // Waits for the save that follows expansion, so the second open has a file to read.
    runUntil(() -> Audioplayer_1614567848_e20f7854d6_PlaylistManager.getStatus(app)
        == PlaylistStatus.SAVED);
    Playlist expanded = Audioplayer_1614567848_e20f7854d6_PlaylistManager.getCurrentPlaylist();
    first.pause().stop().destroy();

    ActivityController<Audioplayer_1614567848_e20f7854d6> second =
        open(Audioplayer_1614567848_e20f7854d6.class);
    // FRESH and a new object show the second open loaded the saved file instead of expanding
    // again.
    assertEquals(PlaylistStatus.FRESH, Audioplayer_1614567848_e20f7854d6_PlaylistManager.getStatus(app));
    assertNotSame(expanded, Audioplayer_1614567848_e20f7854d6_PlaylistManager.getCurrentPlaylist());
    assertEquals(arrayTitles, titles(second.get()));
  }

  @Test
  public void tapPlaysTheTrackStreamAndATrackWithoutFileShowsTheResolverMessage() throws Exception {
    ActivityController<Audioplayer_1614567848_7d33820950> screen =
        open(Audioplayer_1614567848_7d33820950.class);
    DataSource stream = raw("track2");
    // The stream gets a duration of 1000 ms and no preparation delay, so the service's player can
    // start at once.
    ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(1000, 0));
    track(screen.get(), 1).performClick();
    // Waits until the newest service is an AudioService whose player is playing.
    runUntil(() -> services.get(services.size() - 1) instanceof AudioService
        && ((AudioService) services.get(services.size() - 1)).player.isPlaying());
    AudioService service = (AudioService) services.get(services.size() - 1);
    assertEquals(stream, shadowOf(service.player).getDataSource());
    assertEquals("Truck Track 2", shadowOf(service).getLastForegroundNotification()
        .extras.getString(Notification.EXTRA_TITLE));
    assertEquals(1, AudioService.playlist.trackIndex);
    // The clock advances in runUntil, so the 1000 ms track ends and the service stops itself.
    runUntil(() -> shadowOf(service).isStoppedBySelf());

    // Clears the file of the first track in the playlist the screen shows.
    Audioplayer_1614567848_7d33820950_PlaylistManager.getCurrentPlaylist().tracks.get(0).file = null;
    track(screen.get(), 0).performClick();
    runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Truck Track 1 has no file to play", ShadowToast.getTextOfLatestToast());
    // A track without a file starts no service.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void longPressShowsTheTagsOrTitleAndDescriptionOrTheLookupError() throws Exception {
    ActivityController<Audioplayer_1614567848_e20f7854d6> screen =
        open(Audioplayer_1614567848_e20f7854d6.class);
    DataSource tagged = raw("track1");
    // Only track1 has tags; track2 has none and falls back to title and description, and track3's
    // lookup throws.
    ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Oleng");
    ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Truck");
    ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Remix");
    ShadowMediaMetadataRetriever.addException(raw("track3"), new IllegalArgumentException("bad"));

    track(screen.get(), 0).performLongClick();
    runUntil(() -> trackInfo() != null);
    assertEquals("Track 1\nArtist: DJ Oleng\nAlbum: Truck\nGenre: Remix\nPlaceholder track 1", trackInfo());
    // Dismissing makes the next trackInfo wait for a new dialog instead of returning this one.
    ShadowDialog.getLatestDialog().dismiss();
    track(screen.get(), 1).performLongClick();
    runUntil(() -> trackInfo() != null);
    assertEquals("Track 2\nPlaceholder track 2", trackInfo());
    ShadowDialog.getLatestDialog().dismiss();
    track(screen.get(), 2).performLongClick();
    runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    // The lookup error for the third track shows a toast, not a dialog.
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }
}
