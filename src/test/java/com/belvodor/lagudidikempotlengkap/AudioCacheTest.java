/*
 * Robolectric tests of the download cache. Each test starts from newProcess, which makes a new
 * Host and collects the cache's broadcasts into heard. Tests then send intents to
 * AudioCacheService or call host.cache, run the work with host.pump, and check item statuses,
 * cache files, broadcasts and the download notification. Network answers come from Web stubs, or,
 * for cancellation, from a local HttpServer that stalls in the middle of a response.
 */
package com.belvodor.lagudidikempotlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache, through AudioCacheService's intents and binder, and on the screens. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra name is package-qualified with this prefix, so the intents built here
     * match the strings the service uses.
     */
    private static final String P = "com.belvodor.lagudidikempotlengkap.";
    private static final String TRACK = "http://music.example.com/Audio568751/track3.wav";
    /**
     * Holds every cache broadcast in the order it arrived. newProcess does not clear it, so in
     * tests that call newProcess twice the earlier broadcasts stay here, and heard(action) still
     * returns the first match.
     */
    private final List<Intent> heard = new ArrayList<>();
    private Host host;

    /** A new process: no cache maps or broadcast manager in memory yet, and a new cache service. */
    @Before
    public void newProcess() throws Exception {
        host = new Host();
        IntentFilter filter = filter(P + "AudioCache.broadcast.DOWNLOADED");
        for (String a : new String[] {"ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An intent matches a filter only if the filter lists every category the intent carries,
        // and the cache's broadcasts carry DEFAULT, as the one sent by hand in
        // foregroundCountNeverGoesBelowZero does.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Intent heard(String action) {
        for (Intent intent : heard) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) return intent;
        }
        return null;
    }

    private Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    private CacheItem item(String url) {
        return host.cache.getCacheItem(url);
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null means no download notification is showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type removes the active network, to test offline behaviour; any other value
        // installs a connected network of that type.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static byte[] audio(int size) {
        byte[] bytes = new byte[size];
        // The cast wraps at the byte range, so index 256 is stored as 0 again; the pattern lets
        // assertArrayEquals catch bytes that are out of place.
        for (int i = 0; i < size; i++) bytes[i] = (byte) i;
        return bytes;
    }

    private static File write(File file, byte[] bytes) throws IOException {
        // Files.write does not create missing folders, so the parent folders are made first.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes).toFile();
    }

    @Test
    public void downloadIntentFetchesTrackWithProgressThenDownloadedAndAutoplay() throws Exception {
        final List<Integer> progressMax = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the notification's maximum at the moment each PROGRESS broadcast arrives;
                // the first value must already equal the 30000-byte body size.
                progressMax.add(downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter(P + "FileDownloader.broadcast.PROGRESS"));
        byte[] body = audio(30000);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        try (Web web = new Web()) {
            web.serve("/Audio568751/track3.wav", 200, "audio/wav", body);
            host.app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)
                    .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
            // Pumped inside the try block so the stubs are still served while the download runs.
            host.pump();
        }
        File file = new File(host.cache.getCachedPath(TRACK));
        assertEquals(host.app.getCacheDir().getPath(), file.getParent());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(body.length, (int) progressMax.get(0));
        assertEquals(file.getPath(), heard("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.DOWNLOADED, item(TRACK).status);
        assertTrue(item(TRACK).pinned);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        assertNull(downloadNotification());
    }

    @Test
    public void downloadAnswersAlreadyInCacheFailsOfflineAndRefusesHtml() throws Exception {
        String page = "http://music.example.com/Audio568751/track5.wav";
        try (Web web = new Web()) {
            web.serve("/Audio568751/track3.wav", 200, "audio/wav", audio(100));
            web.serve("/Audio568751/track5.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
            // true means the download was accepted while online. The second call for the same URL
            // is answered with ALREADY_IN_CACHE from the existing file, and the stub records one
            // request only.
            assertTrue(host.cache.downloadFile(TRACK));
            host.pump();
            String path = host.cache.getCachedPath(TRACK);
            assertTrue(host.cache.downloadFile(TRACK));
            host.pump();
            assertEquals(path, heard("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
            assertEquals(CacheItem.Status.READY, item(TRACK).status);
            assertEquals(1, web.requests.size());
            assertNull(downloadNotification());

            assertTrue(host.cache.downloadFile(page));
            host.pump();
            assertEquals(CacheItem.Status.ERROR, item(page).status);
            // The HTML page is refused: the item ends in ERROR, the message names the content type
            // and no file is left.
            assertTrue(heard("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
            assertFalse(new File(host.cache.getCachedPath(page)).exists());

            network(-1);
            // Offline, downloadFile returns false, starts no service and leaves the earlier ERROR
            // status as it was.
            assertFalse(host.cache.downloadFile(page));
            assertNull(shadowOf(host.app).getNextStartedService());
            assertNull(downloadNotification());
            assertEquals(CacheItem.Status.ERROR, item(page).status);
        }
    }

    /** Starts FileDownloader as Android does (onStartCommand, its own worker), the rest through the host. */
    private void startAll(FileDownloader downloader) {
        Intent intent;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                downloader.onStartCommand(intent, 0, 1);
            } else {
                host.deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls every 5 ms, idling the main looper each time so that status changes posted by the
     * downloader reach the map; fails after 10 seconds.
     */
    private void await(String url, CacheItem.Status status) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (item(url).status != status) {
            assertTrue(url + " never " + status, System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cancelQueuedAndRunningDownloadsDropsForegroundWhenNoneLeft() throws Exception {
        // A server that sends half of each answer and holds the rest until released.
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 20000 bytes but sends only 10000 until the latch is released, so the
            // running download stays DOWNLOADING.
            exchange.sendResponseHeaders(200, 20000);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[10000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            } catch (IOException | InterruptedException e) {
                // the download went away
            }
            exchange.close();
        });
        slow.start();
        String base = "http://music.example.com:" + slow.getAddress().getPort();
        String running = base + "/running.wav";
        String queued = base + "/queued.wav";
        // A real FileDownloader created through Robolectric, driven by hand through startAll.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        try {
            host.cache.downloadFile(running);
            host.cache.downloadFile(queued);
            startAll(downloader);
            await(running, CacheItem.Status.DOWNLOADING);
            // The second download waits QUEUED while the first is still running.
            assertEquals(CacheItem.Status.QUEUED, item(queued).status);

            host.cache.cancelDownload(queued);
            startAll(downloader);
            assertEquals(CacheItem.Status.CANCELLED, item(queued).status);
            // The notification stays while the running download remains.
            assertNotNull(downloadNotification());

            host.cache.cancelDownload(running);
            startAll(downloader);
            // Released after the cancel so the server's handler can finish; the running download
            // must still end CANCELLED, not DOWNLOADED.
            release.countDown();
            await(running, CacheItem.Status.CANCELLED);
            assertNull(downloadNotification());
            assertFalse(new File(host.cache.getCachedPath(running)).exists());
            assertFalse(new File(host.cache.getCachedPath(queued)).exists());
        } finally {
            // Repeated here so the handler thread never waits out its 10 seconds when an assertion
            // fails early.
            release.countDown();
            downloader.onDestroy();
            slow.stop(0);
        }
    }

    @Test
    public void deleteIntentDeletesTheFileOrBroadcastsTheError() throws Exception {
        File cached = write(new File(host.app.getCacheDir(), "a.wav"), audio(10));
        // The map is prepared directly as downloaded and pinned, so DELETE has a real file to
        // remove.
        host.cache.cache.setPath(TRACK, cached.getPath());
        host.cache.setStatus(TRACK, CacheItem.Status.DOWNLOADED);
        host.cache.setFlag(TRACK, true);
        host.app.startService(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", TRACK));
        host.pump();
        assertFalse(cached.exists());
        assertEquals(cached.getPath(), heard("DELETED").getStringExtra(P + "extra.TO_PATH"));
        // After the delete the item is READY and no longer pinned.
        assertEquals(CacheItem.Status.READY, item(TRACK).status);
        assertFalse(item(TRACK).pinned);

        // A folder with a file in it cannot be deleted.
        File folder = write(new File(host.app.getCacheDir(), "b/c.wav"), audio(10)).getParentFile();
        String other = "http://music.example.com/other.wav";
        host.cache.cache.setPath(other, folder.getPath());
        host.app.startService(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", other));
        host.pump();
        Intent error = heard("ERROR");
        assertEquals(other, error.getStringExtra(P + "extra.FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(folder.exists());
    }

    @Test
    public void saveAndLoadIntentsWriteTheMapAndReadItBack() throws Exception {
        host.cache.selectFile("a.dat");
        host.pump();
        host.cache.cache.setPath(TRACK, "/cache/x.wav");
        host.cache.setStatus(TRACK, CacheItem.Status.DOWNLOADED);
        host.cache.setFlag(TRACK, true);
        // Written to the app's files folder, which getFileStreamPath points to, and confirmed by a
        // SAVED broadcast.
        host.app.startService(cacheIntent("SAVE_CACHE").putExtra(P + "extra.FILENAME", "a.dat"));
        host.pump();
        assertEquals("a.dat", heard("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(host.app.getFileStreamPath("a.dat").exists());

        // The next process reads it back; selecting the loaded file then needs no load of its own.
        host.cache.onDestroy();
        shadowOf(host.app).clearStartedServices();
        newProcess();
        host.app.startService(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", "a.dat"));
        host.pump();
        host.cache.selectFile("a.dat");
        // The map loaded just before is reused, so selecting its file starts no service.
        assertNull(shadowOf(host.app).getNextStartedService());
        CacheItem back = item(TRACK);
        assertEquals(CacheItem.Status.DOWNLOADED, back.status);
        assertEquals("/cache/x.wav", back.path);
        assertTrue(back.pinned);
    }

    @Test
    public void selectFileSavesTheOldOnePreloadMergesAndDeletesButNeverTheCurrentFile() throws Exception {
        // What the cache gathered before any file was selected carries over into the first one.
        String early = "http://music.example.com/early.wav";
        // Set while no file is selected yet.
        host.cache.setStatus(early, CacheItem.Status.QUEUED);
        host.cache.selectFile("a.dat");
        host.pump();
        assertEquals(CacheItem.Status.QUEUED, item(early).status);
        host.cache.setStatus(TRACK, CacheItem.Status.QUEUED);
        host.cache.selectFile("b.dat");
        host.pump();
        // Switching to b.dat saved a.dat with TRACK in it, and b.dat does not hold TRACK.
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.readFile(host.app, "a.dat").getStatus(TRACK));
        assertFalse(host.cache.isAvailable(TRACK));
        AudioCacheMap b = host.cache.cache;

        // A preload of the current file is ignored, also when the file became current after it started.
        host.cache.preload("b.dat");
        assertNull(shadowOf(host.app).getNextStartedService());
        // The preload of a.dat is still pending when a.dat becomes current, so it must neither
        // merge nor delete a.dat.
        host.cache.preload("a.dat");
        host.cache.selectFile("a.dat");
        host.pump();
        assertTrue(host.app.getFileStreamPath("a.dat").exists());
        assertEquals(CacheItem.Status.QUEUED, item(TRACK).status);

        host.cache.selectFile("b.dat");
        host.pump();
        // Reselecting b.dat returns the same map object, which was kept in memory.
        assertSame(b, host.cache.cache);
        host.cache.preload("a.dat");
        host.pump();
        // Preloading a.dat while b.dat is current copies a.dat's QUEUED entry for TRACK into
        // b.dat's map, then removes a.dat's map from memory and its file from disk.
        assertEquals(CacheItem.Status.QUEUED, item(TRACK).status);
        assertSame(host.cache.cache, AudioCacheService.getCacheMap("b.dat"));
        assertNull(AudioCacheService.getCacheMap("a.dat"));
        assertFalse(host.app.getFileStreamPath("a.dat").exists());
        // a.dat no longer exists, so this preload starts no service.
        host.cache.preload("a.dat");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterTheFileChangedIsRecordedByTheUpdater() throws Exception {
        host.cache.selectFile("a.dat");
        host.pump();
        try (Web web = new Web()) {
            web.serve("/Audio568751/track3.wav", 200, "audio/wav", audio(100));
            host.cache.downloadFile(TRACK);
            // The file changes before the download runs, yet the result must be recorded in
            // a.dat's saved map rather than in b.dat, which stays without TRACK.
            host.cache.selectFile("b.dat");
            host.pump();
        }
        assertFalse(host.cache.isAvailable(TRACK));
        CacheItem saved = AudioCacheMap.readFile(host.app, "a.dat").getItem(TRACK);
        assertEquals(CacheItem.Status.DOWNLOADED, saved.status);
        assertTrue(saved.pinned);
        assertEquals(100, new File(saved.path).length());
        assertEquals(saved.path, heard("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertNull(downloadNotification());
    }

    @Test
    public void foregroundCountNeverGoesBelowZero() throws Exception {
        host.cache.selectFile("a.dat");
        host.pump();
        // A cancel of a download this service never counted (one begun before it was restarted).
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FROM_URI", "http://music.example.com/old.wav")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "a.dat"));
        host.pump();
        try (Web web = new Web()) {
            web.serve("/1.wav", 200, "audio/wav", audio(10)).serve("/2.wav", 200, "audio/wav", audio(10));
            host.cache.downloadFile("http://music.example.com/1.wav");
            host.cache.downloadFile("http://music.example.com/2.wav");
            // Only the first started service is delivered, so one download finishes while the
            // other is still counted.
            host.deliver(shadowOf(host.app).getNextStartedService());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.Status.DOWNLOADED, item("http://music.example.com/1.wav").status);
            // After one of the two downloads the count is 1, so the notification must still be
            // showing.
            assertNotNull(downloadNotification());
            host.pump();
        }
        assertEquals(CacheItem.Status.DOWNLOADED, item("http://music.example.com/2.wav").status);
        assertNull(downloadNotification());
    }

    @Test
    public void saveCacheOnlyIfChangedSkipsAnUnchangedMap() throws Exception {
        host.cache.selectFile("a.dat");
        host.pump();
        host.app.startService(cacheIntent("SAVE_CACHE"));
        host.pump();
        File file = host.app.getFileStreamPath("a.dat");
        // The file is deleted so that its absence afterwards proves that no save took place.
        assertTrue(file.delete());
        Intent onlyIfChanged = cacheIntent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        host.app.startService(onlyIfChanged);
        host.pump();
        assertFalse(file.exists());

        long saved = System.currentTimeMillis();
        // Spins until the millisecond clock has moved past that of the save, so the change below
        // and the save never fall in the same millisecond.
        while (System.currentTimeMillis() == saved) {
            Thread.yield();
        }
        host.cache.setStatus(TRACK, CacheItem.Status.QUEUED);
        host.app.startService(onlyIfChanged);
        host.pump();
        // The changed map is written this time, with the flag set.
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.readFile(host.app, "a.dat").getStatus(TRACK));
    }

    /** The second start: the saved playlist is loaded before the cache map, whose LOADED starts the sync. */
    private void openScreenSyncsTheCache(String screen) throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // The 3 is swapped for 5 before the screen's number is inserted; in the reverse order, for
        // Audio568753 the screen number's own 3 would become 5 too. substring(5) drops the five
        // letters "Audio".
        String track5 = TRACK.replace("3", "5").replace("568751", screen.substring(5));
        String track3 = TRACK.replace("568751", screen.substring(5));
        String live = "http://radio.example.com/live";
        AudioCacheMap playlistCache = new AudioCacheMap(null);
        // A per-screen map file from before, which the first launch must merge into
        // audio_cache.dat and then delete.
        playlistCache.setStatus("http://music.example.com/earlier.wav", CacheItem.Status.QUEUED);
        playlistCache.writeFile(host.app, screen + "_cache.dat");

        ActivityController<? extends Activity> first = host.launch(screen);
        assertSame(host.cache.cache, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertEquals(CacheItem.Status.QUEUED, item("http://music.example.com/earlier.wav").status);
        assertFalse(host.app.getFileStreamPath(screen + "_cache.dat").exists());
        first.pause().stop().destroy();
        host.pump();

        newProcess();
        File kept = write(new File(host.app.getCacheDir(), "kept.wav"), audio(10));
        AudioCacheMap saved = new AudioCacheMap(null);
        // track3 points to a file that exists, while track5 points to one that was never written.
        saved.setPath(track3, kept.getPath());
        saved.setStatus(track3, CacheItem.Status.DOWNLOADED);
        saved.setPath(track5, new File(host.app.getCacheDir(), "gone.wav").getPath());
        saved.setStatus(track5, CacheItem.Status.DOWNLOADED);
        saved.setStatus(live, CacheItem.Status.PLAYING);
        saved.writeFile(host.app, "audio_cache.dat");

        host.launch(screen);
        // Robolectric records the bind as a start too; the screen's own start is the other one.
        assertEquals(2, java.util.Collections.frequency(host.delivered, P + "AudioCache.action.START"));
        // The sync keeps an entry whose file exists, resets track5 to NONE because its file is
        // gone, and turns the stale PLAYING entry into STOPPED.
        assertEquals(CacheItem.Status.DOWNLOADED, item(track3).status);
        assertTrue(item(track3).pinned);
        assertEquals(CacheItem.Status.NONE, item(track5).status);
        assertEquals(CacheItem.Status.STOPPED, item(live).status);
    }

    @Test
    public void openingAudio568751BindsSelectsPreloadsAndSyncsTheCache() throws Exception {
        // Both screens must behave the same way.
        openScreenSyncsTheCache("Audio568751");
    }

    @Test
    public void openingAudio568753BindsSelectsPreloadsAndSyncsTheCache() throws Exception {
        openScreenSyncsTheCache("Audio568753");
    }
}
