/*
 * Checks Playlist.PlaylistStorage and Playlist.PlaylistExpander directly, without the services.
 * The first test cancels a storage while its openFile is blocked on a named pipe on another
 * thread, then feeds it a valid playlist file. The second expands arrays onto an expander and
 * compares the built playlist's dump.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storageStopsLoadCancelledFromAnotherThread() throws Exception {
        // A valid file supplies the bytes, so the null read at the end comes from the cancel and
        // not from bad data.
        new Playlist.PlaylistStorage(PlaylistManagerTest.sample()).writePlaylist(context, "ok");
        File held = PlaylistManagerTest.fifo("held");
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        Thread load = new Thread(() -> {
            try {
                storage.openFile(context, "held");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        load.start();
        // Set from the test thread while the load thread waits to open the pipe, so the cancel
        // crosses threads.
        storage.loadMode = Playlist.PlaylistStorage.LoadMode.CANCELLED;
        PlaylistManagerTest.unblock(held, Files.readAllBytes(context.getFileStreamPath("ok").toPath()));
        // The join is bounded, so a load that ignores the cancel fails the isAlive check instead
        // of hanging.
        load.join(5000);
        assertFalse(load.isAlive());
        assertTrue(storage.isCancelled());
        assertNull(storage.readPlaylist(context));
    }

    @Test
    public void expanderAddsAfterGivenTracksWithBasePathPrefixesAndDefaultType() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "n");
        expander.tracks.add(new AudioItem("o", "O", "od", "video"));
        expander.basePath = "base/";
        expander.titlePrefix = "T:";
        expander.descriptionPrefix = "D:";
        expander.defaultTrackType = "audio";
        assertTrue(expander.isPending());
        // The files show the path rule: relative a.wav gets basePath, while /abs.wav and the URL
        // are kept. The type array is short, so the empty entry and the missing third entry become
        // defaultTrackType, while "video" is kept.
        Playlist built = expander.expand(new String[] {"a.wav", "/abs.wav", "http://h/x.wav"},
                new String[] {"A", "B", "C"}, new String[] {"da", "db", "dc"},
                new String[] {"", "video"}).build();
        assertFalse(expander.isPending() || expander.isRunning());
        // The existing track o stays first and unprefixed; only the added tracks get the prefixes.
        assertEquals("[id, n, false, 0, false, null, null, null, null, base/, D:, T:, audio]"
                + "[o, O, od, video][base/a.wav, T:A, D:da, audio][/abs.wav, T:B, D:db, video]"
                + "[http://h/x.wav, T:C, D:dc, audio]", PlaylistManagerTest.dump(built));
        // After cancel, build returns null even though the expansion has already run.
        expander.cancel();
        assertNull(expander.build());
    }
}
