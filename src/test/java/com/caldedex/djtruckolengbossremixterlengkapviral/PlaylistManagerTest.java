/*
 * Drives three PlaylistManager services, found by class name, through their LOAD, EXPAND, SAVE and
 * CANCEL intent actions, and checks the local broadcasts they send back. The managers name their
 * static helpers differently, so each parameter row supplies the method names and call invokes
 * them through reflection. register builds the action prefix and listens for every result
 * broadcast. start sends an action to one ServiceController that is reused for the whole test.
 * next and expect poll the main looper until a broadcast arrives. Named pipes hold a read or write
 * open, so in-progress status and cancellation can be observed.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job started through a manager's intents, as Android would, for all three managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The trailing dot lets class names and extra keys be appended directly.
     */
    static final String PKG = "com.caldedex.djtruckolengbossremixterlengkapviral.";
    static final String EXTRA = PKG + "PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[] {"Audioplayer_1614567837_6ccb5dac76_PlaylistManager",
                        "getIntentPrefix", "readStatus", "isLoading", "isSaving"},
                new Object[] {"Audioplayer_1614567848_7d33820950_PlaylistManager",
                        "getActionPrefix", "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
                new Object[] {"Audioplayer_1614567848_e20f7854d6_PlaylistManager",
                        "getActionPrefix", "getStatus", "isLoading", "isSaving"});
    }

    @Parameter(0) public String name;
    @Parameter(1) public String prefixMethod;
    @Parameter(2) public String status;
    @Parameter(3) public String loading;
    @Parameter(4) public String saving;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends in delivery order and next removes from the front, so the broadcasts'
     * order is checked as well as their kind.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private Class<? extends Service> cls;
    private String prefix;
    private ServiceController<? extends Service> service;
    /**
     * Grows by one per start, so each startCommand gets a distinct id, as Android would give.
     */
    private int startId;

    @Before
    @SuppressWarnings("unchecked")
    public void register() throws Exception {
        cls = (Class<? extends Service>) Class.forName(PKG + name);
        // The prefix getter is static and takes no arguments; call passes no receiver.
        prefix = (String) call(prefixMethod);
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // the default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // LocalBroadcastManager delivers on the main looper, which is why next idles it.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Test
    public void loadReportsFreshMissingStaleAndNoFilename() throws Exception {
        // Writes the sample through the storage class directly, so this load does not depend on
        // the service's SAVE.
        new Playlist.PlaylistStorage(sample()).writePlaylist(app, "f");
        start("LOAD", "FILENAME", "f");
        next("PLAYLIST_LOADED");
        assertEquals(dump(sample()), dump(current()));
        // The loaded playlist is the very object AudioService plays.
        assertSame(current(), AudioService.playlist);
        start("LOAD", "FILENAME", "missing");
        expect("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        // Sleeping longer than the 1 ms maximum age makes the same file count as STALE.
        Thread.sleep(5);
        start("LOAD", "FILENAME", "f", "MAX_AGE_MILLISECS", 1L);
        expect("PLAYLIST_NOT_LOADED", "STALE");
        // No FILENAME extra makes the job report ERROR_LOADING rather than NOT_FOUND.
        start("LOAD");
        expect("ERROR", "ERROR_LOADING");
    }

    @Test
    public void expandAddsResourceTracksThenSaves() throws Exception {
        Playlist before = sample();
        setCurrent(before);
        start("EXPAND", "FILES_RES_ID", R.array.Audioplayer_1614567848_e20f7854d6_files,
                "TITLES_RES_ID", R.array.Audioplayer_1614567848_e20f7854d6_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1614567848_e20f7854d6_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audioplayer_1614567848_e20f7854d6_track_types,
                "FILENAME", "x", "SAVE_AFTER_EXPANDING", true);
        next("PLAYLIST_EXPANDED");
        assertSame(current(), AudioService.playlist);
        List<AudioItem> tracks = current().tracks;
        // Reads the last three tracks: with size n, i = 1 gives index n - 3 and i = 3 gives n - 1,
        // so the new tracks come after the existing one.
        for (int i = 1; i <= 3; i++) {
            AudioItem t = tracks.get(tracks.size() - 4 + i);
            assertTrue(t.file.endsWith("track" + i + ".wav") && t.title.endsWith("Track " + i));
        }
        // before is unchanged while the current playlist has grown, so expansion builds a new
        // playlist instead of adding to the one set.
        assertEquals(dump(sample()), dump(before));
        // SAVE_AFTER_EXPANDING makes a save broadcast follow the expanded one.
        next("PLAYLIST_SAVED");
        assertTrue(app.getFileStreamPath("x").exists());
        setCurrent(null);
        // With no current playlist, expanding reports ERROR_EXPANDING.
        start("EXPAND");
        expect("ERROR", "ERROR_EXPANDING");
    }

    @Test
    public void saveWritesWhatLoadReadsBack() throws Exception {
        setCurrent(sample());
        start("SAVE", "FILENAME", "s");
        next("PLAYLIST_SAVED");
        setCurrent(null);
        start("LOAD", "FILENAME", "s");
        next("PLAYLIST_LOADED");
        assertEquals(dump(sample()), dump(current()));
        setCurrent(null);
        // Saving with no current playlist reports ERROR_SAVING.
        start("SAVE", "FILENAME", "s");
        expect("ERROR", "ERROR_SAVING");
    }

    @Test
    public void cancelStopsRunningLoadAndQueuedExpand() throws Exception {
        // The pipe blocks the LOAD's open until unblock, so EXPAND queues behind it and CANCEL
        // arrives while both jobs are pending.
        File held = fifo("c");
        setCurrent(sample());
        start("LOAD", "FILENAME", "c");
        start("EXPAND");
        start("CANCEL");
        // Writing nothing closes the pipe, so the blocked load resumes only after the cancel has
        // been handled.
        unblock(held, new byte[0]);
        expect("ERROR", "CANCELLED_LOADING");
        expect("ERROR", "CANCELLED_EXPANDING");
        // The cancel is reported once: the next broadcast is the save's
        start("SAVE", "FILENAME", "z");
        // next requires PLAYLIST_SAVED to be the very next broadcast, so a third cancel report
        // would fail here.
        next("PLAYLIST_SAVED");
    }

    @Test
    public void statusIsReadFromAnotherContext() throws Exception {
        File held = fifo("h");
        start("LOAD", "FILENAME", "h");
        // The flags are loading, saving and expanding, in the order assertStatus reads them.
        assertStatus("LOADING", "true false false");
        unblock(held, new byte[0]);
        // An unreadable file leaves the storage failed and the status LOADING.
        expect("PLAYLIST_NOT_LOADED", "LOADING");
        setCurrent(sample());
        held = fifo("g");
        start("SAVE", "FILENAME", "g");
        assertStatus("SAVING", "false true false");
        // Null data makes the thread read the pipe, which lets the blocked save finish writing.
        unblock(held, null);
        next("PLAYLIST_SAVED");
        assertStatus("SAVED", "false false false");
    }

    /**
     * Extras come as key, value pairs, each key prefixed with EXTRA; for example start("LOAD",
     * "FILENAME", "f") sends prefix + "action.LOAD" carrying the string extra EXTRA + "FILENAME" =
     * "f". An odd count of extras throws ArrayIndexOutOfBoundsException.
     */
    private void start(String action, Object... extras) {
        Intent intent = new Intent(prefix + "action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object v = extras[i + 1];
            // The value's class picks the putExtra overload, so 1L is stored as a long while a
            // plain 1 would be stored as an int.
            if (v instanceof Long) intent.putExtra(key, (long) v);
            else if (v instanceof Integer) intent.putExtra(key, (int) v);
            else if (v instanceof Boolean) intent.putExtra(key, (boolean) v);
            else intent.putExtra(key, (String) v);
        }
        // The first start creates the service once; later starts reuse that instance, as with a
        // service that is already running.
        service = service == null ? Robolectric.buildService(cls, intent).create()
                : service.withIntent(intent);
        service.startCommand(0, ++startId);
    }

    private Intent next(String broadcast) throws Exception {
        // Polls for up to 5 s; if nothing arrives, got.remove(0) throws IndexOutOfBoundsException
        // and the test fails.
        for (long end = System.currentTimeMillis() + 5000;
                got.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent = got.remove(0);
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private void expect(String broadcast, String status) throws Exception {
        assertEquals(status, next(broadcast).getStringExtra(EXTRA + "STATUS"));
    }

    private void assertStatus(String expected, String flags) throws Exception {
        // The job runs off the test thread, so this waits up to 5 s for the status string before
        // comparing all four values as one string, which shows every mismatch at once.
        for (long end = System.currentTimeMillis() + 5000; !expected.equals(call(status, app).toString())
                && System.currentTimeMillis() < end; Thread.sleep(5)) { }
        assertEquals(expected + " " + flags, call(status, app) + " " + call(loading, app) + " "
                + call(saving, app) + " " + call("isExpanding", app));
    }

    private Object call(String name, Object... args) throws Exception {
        // Matches by name only and takes the first hit, so overloads are not told apart and args
        // must suit whichever method is found.
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                // A null receiver means every method called this way must be static.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private void setCurrent(Playlist playlist) throws Exception {
        call("setCurrentPlaylist", playlist);
    }

    /**
     * Sets almost every field to a non-default value, with author left null, so a field lost on
     * save, load or expand changes the dump.
     */
    static Playlist sample() {
        Playlist p = new Playlist("p1", "Mix");
        p.tracks.add(new AudioItem("a.wav", "A", "first", null));
        p.shuffle = p.repeat = true;
        p.trackIndex = 1;
        p.description = "desc";
        p.imageUrl = "img";
        p.category = "cat";
        p.basePath = "file:///b/";
        p.titlePrefix = "T ";
        p.descriptionPrefix = "D ";
        p.defaultTrackType = "audio";
        return p;
    }

    static String dump(Playlist p) {
        StringBuilder s = new StringBuilder(Arrays.asList(p.id, p.name, p.shuffle, p.trackIndex,
                p.repeat, p.description, p.imageUrl, p.author, p.category, p.basePath,
                p.descriptionPrefix, p.titlePrefix, p.defaultTrackType).toString());
        for (AudioItem t : p.tracks) {
            s.append(Arrays.asList(t.file, t.title, t.description, t.trackType));
        }
        return s.toString();
    }

    /** A named pipe in the app's files: whoever opens it waits until unblock opens the other end. */
    static File fifo(String name) throws Exception {
        File f = RuntimeEnvironment.getApplication().getFileStreamPath(name);
        // mkfifo must be available on the host and fails if the file already exists, so each pipe
        // needs a fresh name.
        assertEquals(0, new ProcessBuilder("mkfifo", f.getPath()).start().waitFor());
        return f;
    }

    /** On a daemon thread, writes data into the pipe, or drains it when data is null. */
    static void unblock(File f, byte[] data) {
        Thread t = new Thread(() -> {
            try {
                if (data == null) Files.readAllBytes(f.toPath()); else Files.write(f.toPath(), data);
            } catch (IOException e) {
                // Thrown on this thread, the error goes to its uncaught handler and does not fail
                // the test by itself.
                throw new UncheckedIOException(e);
            }
        });
        // A daemon thread still blocked on a pipe does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }
}
