/*
 * Robolectric tests of the audio cache service, its map and its saved file, driven mostly through
 * the Audio627005 screen's track context handlers. Each test builds a Host that creates the real
 * services and runs the main looper. launch starts the screen and may point playlist tracks 0 and
 * 1 at local HTTP URLs. receive registers local broadcast listeners. Tests act with
 * Host.selectTrackAction or started intents, then wait with Host.until on map status, files or
 * recorded broadcasts.
 */
package com.valtavel.khaled.elrrashed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.valtavel.khaled.elrrashed.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by the service's actions, broadcasts and extras.
     */
    private static final String P = "org.example.audioapp.";
    private static final String SAVED = P + "AudioCache.broadcast.SAVED";
    private static final String LOADED = P + "AudioCache.broadcast.LOADED";
    /**
     * 100000 bytes filled from a fixed seed, so every run serves the same content and the byte
     * comparison is reproducible.
     */
    private static final byte[] AUDIO = new byte[100000];

    static {
        new Random(8).nextBytes(AUDIO);
    }

    /**
     * Actions of the broadcasts received so far; tests wait on it with host.until.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * JUnit makes a new instance per test, so each test gets a fresh Host whose constructor clears
     * static state from earlier tests.
     */
    private final Host host = new Host();
    private ActivityController<Audio627005> controller;
    private Audio627005 screen;
    private AudioCacheService cache;

    @Test
    public void downloadShowsProgressKeepsTheFileAndSavesTheCache() throws Exception {
        String url = host.serve("/evening.mp3", 200, "audio/mpeg", AUDIO);
        // Track 1 now points at the local server; track 0 is unchanged.
        launch(null, url);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        List<String> progress = new ArrayList<>();
        // Each PROGRESS broadcast samples the notification's progress extras, so the last sample
        // shows whether the bar reached the full size.
        receive(intent -> {
            Bundle shown = shadowOf(notifications).getNotification(R.id.audio_download_notification).extras;
            progress.add(shown.getInt(Notification.EXTRA_PROGRESS) + "/"
                    + shown.getInt(Notification.EXTRA_PROGRESS_MAX));
        }, P + "FileDownloader.broadcast.PROGRESS");
        receive(intent -> heard.add(SAVED), SAVED);
        host.selectTrackAction(screen, 12, 1);
        // Waiting for SAVED rather than the file alone means the map file has been written by the
        // time it is read back below.
        host.until(() -> heard.contains(SAVED));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.cacheMap.getPath(url)).toPath()));
        assertEquals(Status.DOWNLOADED, cache.cacheMap.getStatus(url));
        // Expects "100000/100000" as the last sample.
        assertEquals(AUDIO.length + "/" + AUDIO.length, progress.get(progress.size() - 1));
        // Reading the saved file back shows the downloaded flag was persisted, not only held in
        // memory.
        assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").isDownloaded(url));
        // Asking again for a track already in the cache leaves no download notification behind.
        host.selectTrackAction(screen, 12, 1);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrHttpErrorEndsInErrorKeepingNoFile() throws Exception {
        // One answer is HTML with status 200; the other is a 404 that claims an audio type. Both
        // must end as ERROR.
        String page = host.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        String missing = host.serve("/missing.mp3", 404, "audio/mpeg", AUDIO);
        launch(null, null);
        for (String url : asList(page, missing))
            host.app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
        host.until(() -> cache.cacheMap.getStatus(page) == Status.ERROR
                && cache.cacheMap.getStatus(missing) == Status.ERROR);
        // The cache directory must be empty, so no partial file is left either.
        assertEquals(0, new File(AudioCacheMap.directory).list().length);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        String url = host.serve("/evening.mp3", 200, "audio/mpeg", AUDIO);
        launch(null, url);
        host.selectTrackAction(screen, 11, 1);
        AudioService player = host.service(AudioService.class);
        // The wait ends only once the player reports playing; the asserts then check that it plays
        // track 1's URL and is not streaming.
        host.until(player::isPlaying);
        assertEquals(url, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsQueuedAndRunningDownloadsLeavingNoFile() throws Exception {
        // The first 8 KiB, then the rest once released.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 takes any free port. After 8192 bytes the handler blocks on the latch, so the
        // download stays running while the test acts.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The full length is announced up front even though the rest is held back.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 8192);
                out.flush();
                // The wait is capped at ten seconds so the server thread cannot outlive the test
                // for long.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 8192, AUDIO.length - 8192);
            } catch (IOException | InterruptedException e) {
                // The downloader hung up.
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Both paths reach the same stalled handler.
            String queued = base + "/tone.mp3", running = base + "/evening.mp3";
            launch(queued, running);
            host.selectTrackAction(screen, 12, 1);
            // The download writes a .part file beside the final path; a non-empty one proves bytes
            // are arriving.
            File part = new File(cache.cacheMap.getPath(running) + ".part");
            host.until(() -> part.length() > 0);
            host.selectTrackAction(screen, 12, 0);
            // With track 1 still stalled, track 0 stays QUEUED.
            assertEquals(Status.QUEUED, cache.cacheMap.getStatus(queued));
            // Handler 13 is applied to both tracks. The server is then released, so the running
            // download receives the rest of its body and must still end CANCELLED.
            host.selectTrackAction(screen, 13, 0);
            host.selectTrackAction(screen, 13, 1);
            release.countDown();
            host.until(() -> cache.cacheMap.getStatus(queued) == Status.CANCELLED
                    && cache.cacheMap.getStatus(running) == Status.CANCELLED);
            // Cancelled downloads leave neither the file nor its .part.
            assertEquals(0, new File(AudioCacheMap.directory).list().length);
        } finally {
            // Runs even if an assertion failed first; a second countDown on a latch already at
            // zero does nothing.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheDownloadedFlag() throws Exception {
        String url = host.serve("/evening.mp3", 200, "audio/mpeg", AUDIO);
        launch(null, url);
        host.selectTrackAction(screen, 12, 1);
        // The file path is only taken once the map marks the track downloaded.
        host.until(() -> cache.cacheMap.isDownloaded(url));
        File file = new File(cache.cacheMap.getPath(url));
        assertTrue(file.exists());
        host.selectTrackAction(screen, 19, 1);
        host.until(() -> !cache.cacheMap.isDownloaded(url));
        assertFalse(file.exists());
    }

    @Test
    public void trackActionsPlayPauseResetThePositionAndStop() {
        // Two cache keys that get stored positions below, so the reset can be checked on entries
        // other than the one playing.
        String tone = "tone.wav", live = "http://example.org:8000/live";
        launch(null, null);
        AudioService player = host.service(AudioService.class);
        host.selectTrackAction(screen, 14, 0);
        host.until(player::isPlaying);
        player.seekTo(5000);
        cache.cacheMap.setPosition(tone, 5000);
        cache.cacheMap.setPosition(live, 7000);
        host.selectTrackAction(screen, 16, 0);
        assertTrue(player.isPaused());
        // The check is >= because the position may still advance between the seek and the pause.
        assertTrue(player.getPosition() >= 5000);
        // Handler 18 is applied to tracks 0 and 2. Afterwards the player position and the
        // positions stored under both keys must all be 0.
        host.selectTrackAction(screen, 18, 0);
        host.selectTrackAction(screen, 18, 2);
        assertEquals(0, player.getPosition());
        assertEquals(0, cache.cacheMap.getItem(tone).position);
        assertEquals(0, cache.cacheMap.getItem(live).position);
        host.selectTrackAction(screen, 17, 0);
        assertTrue(player.isStopped());
    }

    @Test
    public void bindingSwitchesToAppCacheAndMergesScreenCacheOnce() throws Exception {
        String old = "http://example.org/old.mp3", later = "http://example.org/later.mp3";
        // Writes a cache file under the screen's own name before launch, so the first binding
        // finds it.
        AudioCacheSaver.write(host.app, "Audio627005_cache.dat", entry(old));
        launch(null, null);
        host.until(() -> cache.cacheMap.isDownloaded(old));
        // After binding, the service works on the app-wide cache file.
        assertEquals("audio_cache.dat", cache.currentFilename);
        File screenCache = host.app.getFileStreamPath("Audio627005_cache.dat");
        // The screen file is deleted once it has been merged, and the test waits for that.
        host.until(() -> !screenCache.exists());
        // Merged once: a file written again is left alone by the next binding.
        AudioCacheSaver.write(host.app, "Audio627005_cache.dat", entry(later));
        // A full pause, stop, start and resume makes the screen bind again.
        controller.pause().stop().start().resume();
        host.settle();
        assertFalse(cache.cacheMap.contains(later));
        assertTrue(screenCache.exists());
    }

    @Test
    public void saveAndLoadIntentsRoundTripTheMap() {
        launch(null, null);
        String key = "http://example.org/a.mp3", unsaved = "http://example.org/b.mp3";
        // The live map the service holds. Edits made after SAVE_CACHE show what LOAD_CACHE
        // restores.
        AudioCacheMap before = cache.cacheMap;
        before.setFileName(key, "a.mp3");
        before.setDownloaded(key, true);
        before.setPosition(key, 4000);
        before.setStatus(key, Status.DOWNLOADED);
        receive(intent -> heard.add(SAVED), SAVED);
        receive(intent -> heard.add(LOADED), LOADED);
        host.app.startService(cacheIntent("SAVE_CACHE"));
        host.until(() -> heard.contains(SAVED));
        // After the save, the position is zeroed and a key that was never saved is added.
        before.setPosition(key, 0);
        before.setStatus(unsaved, Status.QUEUED);
        host.app.startService(cacheIntent("LOAD_CACHE"));
        host.until(() -> heard.contains(LOADED));
        CacheItem item = cache.cacheMap.getItem(key);
        // LOAD_CACHE brings back every saved field, including position 4000.
        assertEquals("true a.mp3 DOWNLOADED 4000",
                item.downloaded + " " + item.fileName + " " + item.status + " " + item.position);
        // The unsaved key is still there, so loading does not drop keys that are absent from the
        // file.
        assertEquals(Status.QUEUED, cache.cacheMap.getStatus(unsaved));
    }

    @Test
    public void cacheSyncClearsDownloadedFlagWhoseFileIsGone() throws Exception {
        String gone = "http://example.org/audio/evening.mp3";
        // Marked downloaded under gone.mp3, a file that is never created.
        AudioCacheMap map = entry(gone);
        // tone.wav is marked downloaded and its file kept.wav is really created, so it must keep
        // the flag.
        map.setFileName("tone.wav", "kept.wav");
        map.setDownloaded("tone.wav", true);
        new File(AudioCacheMap.directory).mkdirs();
        assertTrue(new File(AudioCacheMap.directory, "kept.wav").createNewFile());
        // Registered under the app cache name, so the service works on this very map; the asserts
        // read it directly.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch(null, null);
        // The first binding comes before the playlist; the next start checks its tracks.
        controller.pause().stop().start().resume();
        host.until(() -> !map.isDownloaded(gone));
        assertTrue(map.isDownloaded("tone.wav"));
    }

    @Test
    public void mapDropsLeastRecentlyUsedPastCapacityAndReportsStatus() throws Exception {
        List<String> deleted = new ArrayList<>(), changes = new ArrayList<>();
        // Capacity 2. The listener records each deletion as the key and its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        File file = new File(AudioCacheMap.directory, "a.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        map.setStatus("b", Status.QUEUED);
        // Reading a makes it the most recently used entry, so adding c drops b instead of a.
        map.getItem("a");
        map.setStatus("c", Status.QUEUED);
        // b is gone, while a and its file remain.
        assertEquals(asList(false, true, true), asList(map.contains("b"), map.contains("a"), file.exists()));
        // Setting c's status again to the same value is not reported a second time, as the final
        // change list shows.
        map.setStatus("c", Status.QUEUED);
        // Adding d drops a, now the least recently used, and its file is deleted through the
        // listener.
        map.setProgressAndStatus("d", 50, Status.DOWNLOADING);
        // The test waits for the listener rather than assuming the deletion has already run.
        host.until(() -> !deleted.isEmpty());
        assertEquals(asList("a true"), deleted);
        assertFalse(map.contains("a") || file.exists());
        // A dropped key reads as NONE.
        assertEquals(Status.NONE, map.getStatus("a"));
        assertEquals(asList("b QUEUED", "c QUEUED", "d DOWNLOADING"), changes);
    }

    /** Launches the screen with tracks 0 and 1 pointed at the given URLs (null keeps a track). */
    private void launch(String track0, String track1) {
        controller = host.launch();
        screen = controller.get();
        cache = host.service(AudioCacheService.class);
        // The screen uses this static playlist, so changing an item's uri points the screen's
        // track at that URL.
        Playlist playlist = Audio627005_PlaylistManager.getCurrentPlaylist();
        if (track0 != null)
            playlist.items.get(0).uri = track0;
        if (track1 != null)
            playlist.items.get(1).uri = track1;
    }

    private Intent cacheIntent(String action) {
        // An explicit intent to AudioCacheService with a prefixed action; Host.step delivers it
        // because it carries an action.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    private void receive(Consumer<Intent> consumer, String action) {
        IntentFilter filter = new IntentFilter(action);
        // Every category an intent carries must be in the filter, so adding DEFAULT also matches
        // broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are never unregistered; the next test's Host clears the LocalBroadcastManager
        // singleton.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        }, filter);
    }

    private static AudioCacheMap entry(String url) {
        // An eight-entry map with no deletion listener, holding the URL as downloaded under
        // gone.mp3.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName(url, "gone.mp3");
        map.setDownloaded(url, true);
        return map;
    }
}
