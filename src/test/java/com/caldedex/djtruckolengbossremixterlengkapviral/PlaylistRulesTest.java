package com.caldedex.djtruckolengbossremixterlengkapviral;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storageFailsOnUnreadableFileAndStopsWhenCancelled() throws Exception {
        try (FileOutputStream out = context.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        Playlist.PlaylistStorage bad = new Playlist.PlaylistStorage();
        bad.openFile(context, "bad");
        assertTrue(bad.hasError());
        assertNull(bad.readPlaylist(context));

        new Playlist.PlaylistStorage(new Playlist("id", "n")).writePlaylist(context, "ok");
        Playlist.PlaylistStorage cancelled = new Playlist.PlaylistStorage();
        cancelled.loadMode = Playlist.PlaylistStorage.LoadMode.CANCELLED;
        cancelled.openFile(context, "ok");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.readPlaylist(context));
    }

    @Test
    public void expanderAppliesBasePathPrefixesAndDefaultTypeAfterGivenTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "n");
        AudioItem old = new AudioItem("o", "O", "od", "video");
        expander.tracks.add(old);
        java.util.ArrayList<AudioItem> given = expander.tracks;
        expander.basePath = "base/";
        expander.titlePrefix = "T:";
        expander.descriptionPrefix = "D:";
        expander.defaultTrackType = "audio";
        assertTrue(expander.isPending());
        Playlist built = expander.expand(new String[] {"a.wav", "/abs.wav", "http://h/x.wav"},
                new String[] {"A", "B", "C"}, new String[] {"da", "db", "dc"},
                new String[] {"", "video"}).build();
        assertFalse(expander.isPending() || expander.isRunning());
        assertEquals(1, given.size());
        assertSame(old, built.tracks.get(0));
        AudioItem a = built.tracks.get(1);
        assertEquals("base/a.wav T:A D:da audio",
                a.file + " " + a.title + " " + a.description + " " + a.trackType);
        assertEquals("/abs.wav", built.tracks.get(2).file);
        assertEquals("video", built.tracks.get(2).trackType);
        assertEquals("http://h/x.wav", built.tracks.get(3).file);
        assertEquals("audio", built.tracks.get(3).trackType);

        expander.cancel();
        assertNull(expander.build());
    }
}
