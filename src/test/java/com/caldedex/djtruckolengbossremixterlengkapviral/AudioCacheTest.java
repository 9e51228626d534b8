/*
 * Exercises the audio cache services, FileDownloader, AudioCacheMap and DownloadUtils under
 * Robolectric against a local HttpServer. setUp serves audio, HTML, 404 and gated slow responses,
 * and records every cache and downloader broadcast into got. Tests start services through start,
 * which keeps one controller per class. runStarted runs services the app itself started, and await
 * idles the main looper and polls until a broadcast arrives or five seconds pass. tearDown opens
 * the gate first, so blocked requests finish, then destroys services, unregisters receivers and
 * stops the server.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Common prefix of every action and extra name used here; cmd and extra build full names from
     * it.
     */
    static final String X = "com.caldedex.djtruckolengbossremixterlengkapviral.";
    static final String CACHE = X + "AudioCache.broadcast.", FD = X + "FileDownloader.broadcast.";
    /**
     * Body of every audio response; tests compare file lengths and progress totals against its
     * 5000 bytes.
     */
    static final byte[] BODY = new byte[5000];

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * await takes this list's lock while scanning and removing, since iterating a synchronizedList
     * needs the explicit lock.
     */
    final List<Intent> got = Collections.synchronizedList(new ArrayList<>());
    final List<BroadcastReceiver> receivers = new ArrayList<>();
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Holds every /slow request until a test or tearDown counts it down, or five seconds pass, so
     * a test can act while a download is in flight.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counts requests the server received, so a test can check that a cached URL was not fetched
     * again.
     */
    final AtomicInteger hits = new AtomicInteger();
    HttpServer server;
    /**
     * Raised for each startCommand, so every command gets a new start id.
     */
    int startId;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 picks a free port; url reads the actual port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String p = ex.getRequestURI().getPath();
            try {
                if (p.startsWith("/slow")) gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupted wait ends the exchange without sending any response.
                return;
            }
            byte[] body = p.startsWith("/page") ? "<html></html>".getBytes() : BODY;
            ex.getResponseHeaders().set("Content-Type", p.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /missing paths answer 404 with length -1, meaning no body, so nothing is written;
            // /page serves HTML for content-type rejection; everything else serves BODY as
            // audio/mpeg.
            ex.sendResponseHeaders(p.startsWith("/missing") ? 404 : 200, p.startsWith("/missing") ? -1 : body.length);
            if (!p.startsWith("/missing")) ex.getResponseBody().write(body);
            ex.close();
        });
        // A cached pool lets a /slow request block without stalling other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        // One receiver collects every action the tests await into got.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, CACHE + "DOWNLOADED", CACHE + "DOWNLOADING", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
                CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", FD + "DOWNLOADING", FD + "PROGRESS",
                FD + "DOWNLOADED", FD + "CANCELLED", FD + "ERROR");
    }

    @After
    public void tearDown() {
        // Releases any /slow handler still waiting before the server stops.
        gate.countDown();
        for (ServiceController<?> c : running.values()) c.destroy();
        for (BroadcastReceiver r : receivers) LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        server.stop(0);
    }

    void listen(BroadcastReceiver r, String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) f.addAction(a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(r, f);
        // Tracked so tearDown can unregister each receiver.
        receivers.add(r);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Intent cmd(String action, String... extras) {
        Intent i = new Intent(X + "AudioCache.action." + action);
        // extras alternate name and value: cmd("DOWNLOAD", "FROM_URI", u) puts u under X +
        // "extra.FROM_URI"; an odd count throws ArrayIndexOutOfBoundsException.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(X + "extra." + extras[k], extras[k + 1]);
        return i;
    }

    // Starts cls with the intent as Android does: the running instance gets the command, or a new one is created
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> cls, Intent intent) {
        ServiceController<T> c = (ServiceController<T>) running.get(cls);
        // Created once per class with the first intent; later calls reuse the controller, so the
        // service keeps its state until a test removes and destroys it.
        if (c == null) running.put(cls, c = Robolectric.buildService(cls, intent).create());
        return c.withIntent(intent).startCommand(0, ++startId).get();
    }

    AudioCacheService bound() {
        AudioCacheService s = start(AudioCacheService.class, cmd("START"));
        // The START command makes sure the service exists; the binder from onBind is then
        // unwrapped to reach that same instance.
        return ((ServiceBinder<AudioCacheService>) s.onBind(new Intent())).getService();
    }

    // Runs the next service that the app started with startService, skipping others
    <T extends Service> T runStarted(Class<T> cls) {
        Intent[] found = new Intent[1];
        until(() -> {
            // Each getNextStartedService call consumes one recorded intent, so intents for other
            // classes are dropped, not kept for later calls.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // The assignment inside the comparison records the match and always yields true.
                if (i.getComponent().getClassName().equals(cls.getName())) return (found[0] = i) != null;
            }
            return false;
        });
        // Goes through start, so a service that is already running receives it as a further
        // command.
        return start(cls, found[0]);
    }

    void until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling the main looper each round runs posted work, including broadcasts queued from
            // worker threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Waits for the next local broadcast with this action and takes it
    Intent await(String action) {
        Intent[] found = new Intent[1];
        until(() -> {
            synchronized (got) {
                // Takes the matching intent out of got, so a later await for the same action waits
                // for a new one.
                for (Intent i : got) if (action.equals(i.getAction())) return got.remove(found[0] = i);
            }
            return false;
        });
        return found[0];
    }

    static String extra(Intent i, String name) {
        return i.getStringExtra(X + "extra." + name);
    }

    Intent download(String path) {
        // A DOWNLOAD for an uncached URL makes the service start FileDownloader, which runStarted
        // runs.
        start(AudioCacheService.class, cmd("DOWNLOAD", "FROM_URI", url(path)));
        runStarted(FileDownloader.class);
        return await(CACHE + "DOWNLOADED");
    }

    @Test
    public void downloadPutsTrackInCacheWithProgressAndAutoplay() {
        // The autoplay target; the last assertion checks that it was sent once the download ended.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService s = start(AudioCacheService.class, cmd("DOWNLOAD", "FROM_URI", url("/a.mp3"))
                .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification[] shown = new Notification[1];
        // Captures the download notification at each progress broadcast, because it is removed
        // once the download ends.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                shown[0] = shadowOf(nm).getNotification(R.id.audio_download_notification);
            }
        }, FD + "PROGRESS");
        runStarted(FileDownloader.class);
        Intent done = await(CACHE + "DOWNLOADED");
        assertEquals(url("/a.mp3"), extra(done, "FROM_URI"));
        File file = new File(extra(done, "TO_PATH"));
        assertEquals(s.getCacheFolder(), file.getParent());
        assertTrue(file.getName().endsWith(".mp3"));
        assertEquals(BODY.length, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, s.getItem(url("/a.mp3")).status);
        // The last progress notification reached the full 5000 bytes.
        assertEquals(BODY.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS));
        // After the download the service left the foreground and removed its notification.
        assertTrue(shadowOf(s).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "PLAY".equals(i.getAction())));
    }

    @Test
    public void sameUrlAgainIsAlreadyInCache() {
        String path = extra(download("/a.mp3"), "TO_PATH");
        start(AudioCacheService.class, cmd("DOWNLOAD", "FROM_URI", url("/a.mp3")));
        assertEquals(path, extra(await(CACHE + "ALREADY_IN_CACHE"), "TO_PATH"));
        // No downloader was started and only one request was served: the second DOWNLOAD was
        // answered from the cache.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
        assertEquals(1, hits.get());
    }

    @Test
    public void failedDownloadIsError() {
        AudioCacheService s = start(AudioCacheService.class, cmd("DOWNLOAD", "FROM_URI", url("/missing.mp3")));
        runStarted(FileDownloader.class);
        Intent error = await(CACHE + "ERROR");
        assertEquals(url("/missing.mp3"), extra(error, "FILE"));
        // The server's 404 status appears in the error message.
        assertTrue(extra(error, "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, s.getItem(url("/missing.mp3")).status);
    }

    @Test
    public void boundClientCancelsRunningDownload() {
        AudioCacheService s = bound();
        String url = url("/slow.mp3");
        // The /slow request blocks on gate, keeping the download in flight while it is cancelled.
        s.download(url, false, false, null);
        runStarted(FileDownloader.class);
        await(CACHE + "DOWNLOADING");
        // cancelDownload itself starts FileDownloader, and runStarted then delivers that intent to
        // the running instance.
        s.cancelDownload(url);
        FileDownloader fd = runStarted(FileDownloader.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, s.getItem(url).status);
        // The downloader stopped itself; Android destroys it, and the running transfer keeps no file
        assertTrue(shadowOf(fd).isStoppedBySelf());
        // Destroying the instance before opening the gate makes the transfer end after the service
        // is gone.
        running.remove(FileDownloader.class).destroy();
        gate.countDown();
        await(FD + "CANCELLED");
        // The download worker thread has to end rather than stay blocked.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("IntentService[FileDownloader]")) assertJoined(t);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The CANCELLED broadcast awaited above was the only one.
        assertFalse(got.stream().anyMatch(i -> (FD + "CANCELLED").equals(i.getAction())));
        // No partial file is left in the cache folder.
        assertArrayEquals(new String[0], new File(s.getCacheFolder()).list());
    }

    static void assertJoined(Thread t) {
        try {
            t.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertFalse(t.isAlive());
    }

    @Test
    public void downloaderCancelNeedsNoExtrasAndIsNoDownloadRequest() {
        String cancel = X + "FileDownloader.action.CANCEL";
        // A cancel with no extras at all still answers CANCELLED.
        start(FileDownloader.class, new Intent(cancel));
        await(FD + "CANCELLED");
        // Destroyed so the next start creates a new instance.
        running.remove(FileDownloader.class).destroy();
        // A cancel for another URI changes nothing, and the request queued after it still runs
        start(FileDownloader.class, new Intent(cancel).putExtra(X + "extra.FROM_URI", url("/b.mp3")));
        File to = new File(app.getFilesDir(), "a.mp3");
        start(FileDownloader.class, new Intent().putExtra(X + "extra.FROM_URI", url("/a.mp3"))
                .putExtra(X + "extra.TO_PATH", to.getPath()));
        await(FD + "DOWNLOADED");
        // Neither the cancel for another URI nor the download that followed it reported an error.
        assertFalse(got.stream().anyMatch(i -> (FD + "ERROR").equals(i.getAction())));
        assertEquals(BODY.length, to.length());
    }

    @Test
    public void deleteRemovesCachedFile() throws IOException {
        AudioCacheService s = bound();
        s.setDownloaded("u", true);
        // The file is created by hand at the path the service maps u to, so the delete has
        // something to remove.
        File file = new File(s.getFilePath("u"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        start(AudioCacheService.class, cmd("DELETE", "FROM_URI", "u"));
        assertEquals(file.getPath(), extra(await(CACHE + "DELETED"), "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(s.isDownloaded("u"));
    }

    @Test
    public void savedCacheLoadsIntoFreshService() {
        AudioCacheService s = bound();
        s.setDownloaded("u", true);
        s.setAttribute("u", 7);
        start(AudioCacheService.class, cmd("SAVE_CACHE", "FILENAME", "list6"));
        runStarted(AudioCacheSaver.class);
        await(CACHE + "SAVED");
        // The old service is destroyed and the entry putCacheMap holds for list6 is set to null,
        // so the fresh service's data can only come from the loader.
        running.remove(AudioCacheService.class).destroy();
        AudioCacheService.putCacheMap("list6", null);

        AudioCacheService fresh = bound();
        fresh.setCacheFile("list6");
        runStarted(AudioCacheLoader.class);
        assertEquals("list6", extra(await(CACHE + "LOADED"), "FILENAME"));
        assertTrue(fresh.isDownloaded("u"));
        assertEquals(7, fresh.getItem("u").attribute);

        // A file never saved makes the loader report ERROR.
        start(AudioCacheService.class, cmd("LOAD_CACHE", "FILENAME", "none6"));
        runStarted(AudioCacheLoader.class);
        await(CACHE + "ERROR");
    }

    @Test
    public void oldCacheFileIsMergedOnceAndDeleted() throws IOException {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded("old", true);
        // Writes a cache file straight to disk, bypassing the service.
        AudioCacheSaver.write(app, "old7", old);
        AudioCacheService s = bound();
        s.setAttribute("new", 3);
        s.mergeCacheFile("old7");
        runStarted(AudioCacheLoader.class);
        await(CACHE + "LOADED");
        assertTrue(s.isDownloaded("old"));
        // Merging keeps the keys the service already had.
        assertEquals(3, s.getItem("new").attribute);
        // The merged file is deleted, possibly after LOADED, hence the polling.
        until(() -> !app.getFileStreamPath("old7").exists());
        // A second merge of the deleted file starts no loader.
        s.mergeCacheFile("old7");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForOtherCacheFileIsRecordedByUpdater() throws IOException {
        AudioCacheService s = bound();
        s.setCacheFile("a8");
        s.download(url("/a.mp3"), false, false, null);
        // Switching the cache file while the download runs sends its completion through
        // AudioCacheUpdater, which records it in a8 on disk.
        s.setCacheFile("b8");
        runStarted(FileDownloader.class);
        runStarted(AudioCacheUpdater.class);
        assertEquals(url("/a.mp3"), extra(await(CACHE + "DOWNLOADED"), "FROM_URI"));
        assertTrue(AudioCacheLoader.read(app, "a8").isDownloaded(url("/a.mp3")));
        // b8, now the current file, does not record the download.
        assertFalse(s.isDownloaded(url("/a.mp3")));
    }

    @Test
    public void fileDownloaderReportsDownloadAndInvalidRequest() {
        File to = new File(app.getCacheDir(), "t.mp3");
        Intent request = new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", url("/a.mp3"));
        start(FileDownloader.class, new Intent(request).putExtra(X + "extra.TO_PATH", to.getPath()));
        await(FD + "DOWNLOADING");
        // The total reported with progress equals the body length the server sent.
        assertEquals(BODY.length, await(FD + "PROGRESS").getLongExtra(X + "extra.TOTAL_BYTES", 0));
        assertEquals(to.getPath(), extra(await(FD + "DOWNLOADED"), "TO_PATH"));
        assertEquals(BODY.length, to.length());
        // request lacks TO_PATH, so it is rejected with error_invalid_parameters.
        start(FileDownloader.class, request);
        assertEquals(app.getString(R.string.error_invalid_parameters), extra(await(FD + "ERROR"), "ERROR_MESSAGE"));
    }

    @Test
    public void leastRecentlyUsedItemIsDroppedWithItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records the key and the flag for every item dropped together
        // with a file.
        AudioCacheMap m = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + ok));
        // The extension comes from the last path segment, ignoring the query, so this gives a .mp3
        // file name.
        m.setExtension("u1", m.createExtension("http://h/d.x/t.mp3?q=1"));
        m.setDownloaded("u1", true);
        File file = new File(m.getFilePath("u1"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile() && file.getName().endsWith(".mp3"));
        // No dot in the last segment gives "", even though the host part d.x has a dot.
        assertEquals("", m.createExtension("http://h/d.x/track"));
        m.setStatus("u2", CacheItem.Status.QUEUED);
        // Touching u1 makes u2 the least recently used, so adding u3 evicts u2, which had no file
        // and triggers no callback.
        m.getItem("u1");
        m.setStatus("u3", CacheItem.Status.QUEUED);
        assertFalse(m.hasItem("u2"));
        assertTrue(file.exists() && deleted.isEmpty());
        // With u3 touched more recently, u4 evicts u1, deleting its file and reporting u1 with
        // true.
        m.setStatus("u4", CacheItem.Status.QUEUED);
        assertFalse(m.hasItem("u1") || file.exists());
        assertEquals(Arrays.asList("u1true"), deleted);
    }

    @Test
    public void mergeReplacesSameKeysAndMapRoundTrips() throws IOException {
        AudioCacheMap a = new AudioCacheMap(10, null), b = new AudioCacheMap(10, null);
        a.setAttribute("k", 1);
        a.setAttribute("only", 5);
        b.setStatusCode("k", 404, CacheItem.Status.ERROR);
        a.merge(b);
        // b's item for k replaces a's whole item, so attribute 1 falls back to 0; keys found only
        // in a survive.
        assertEquals(0, a.getItem("k").attribute);
        assertEquals(404, a.getItem("k").statusCode);
        assertEquals(5, a.getItem("only").attribute);
        ByteArrayOutputStream out = new ByteArrayOutputStream(), again = new ByteArrayOutputStream();
        a.writeTo(out);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        read.writeTo(again);
        // Write, read and write again give identical bytes, so a round trip loses nothing the
        // writer emits.
        assertArrayEquals(out.toByteArray(), again.toByteArray());
        assertEquals(CacheItem.Status.ERROR, read.getStatus("k"));
    }

    @Test
    public void rejectedOrStoppedDownloadLeavesNoFile() {
        File dir = new File(app.getCacheDir(), "d"), to = new File(dir, "x.mp3");
        long[] total = new long[1];
        // Progress is reported every 1024 bytes, and onProgress returns true once 2048 bytes are
        // saved, ending the 5000-byte transfer early.
        DownloadUtils.Listener stop = new DownloadUtils.Listener() {
            public int getProgressStep() { return 1024; }
            public boolean onProgress(long saved) { return saved >= 2048; }
            public void setTotalBytes(long t) { total[0] = t; }
        };
        // Each case pairs a path with text the IOException message must contain: HTML rejected by
        // type, a 404, and null for the stopped download, which returns without an exception.
        for (String[] c : new String[][] {{"/page.mp3", "text/html"}, {"/missing.mp3", "404"}, {"/a.mp3", null}}) {
            try {
                DownloadUtils.download(url(c[0]), to, "audio/*", Collections.singletonList("text/html"), stop);
                assertNull(c[1]);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
            assertFalse(to.exists());
            // The directory may not exist at all; if it does, it must be empty.
            assertTrue(dir.list() == null || dir.list().length == 0);
        }
        // The total was set from the full 5000-byte response even though the transfer stopped
        // early.
        assertEquals(BODY.length, total[0]);
    }
}
