/*
 * Drives AudioCacheService end to end under Robolectric. AppHost runs the services it starts, a
 * local HTTP server supplies the tracks, and one local receiver records the last word of each
 * cache answer's action. The receiver also records the notification text at each download
 * progress. Tests wait with host.until on the recorded list, so the order of answers is part of
 * what is checked. setUp switches to cache file "first", waits for the ERROR its load gives, and
 * clears the list.
 */
package com.elnobex.best.rock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String CACHE = "com.elnobex.best.rock.AudioCache.broadcast.";
    /**
     * A new host for each test instance resets the static cache maps and the broadcast manager
     * left by earlier tests.
     */
    private final AppHost host = new AppHost();
    /**
     * The same instance that AppHost binds and that receives the intents it runs, so direct calls
     * and started intents reach one service.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private final List<String> answers = new ArrayList<>();
    private final List<String> progressTexts = new ArrayList<>();
    private HttpServer server;
    private String a;
    private String b;

    @Before
    public void setUp() throws Exception {
        // Each path is served with the listed content type and body; /page.mp3 is served as
        // text/html to exercise the type refusal.
        server = AppHost.serve(Map.of("/a.mp3", new String[] {"audio/mpeg", "first track"},
                "/b.mp3", new String[] {"audio/mpeg", "second track"},
                "/page.mp3", new String[] {"text/html", "<html></html>"}));
        a = AppHost.base(server) + "/a.mp3";
        b = AppHost.base(server) + "/b.mp3";
        IntentFilter filter = new IntentFilter();
        for (String answer : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED",
                "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + answer);
        }
        filter.addAction("com.elnobex.best.rock.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction("com.elnobex.best.rock.FileDownloader.broadcast.PROGRESS");
        // Answers carry CATEGORY_DEFAULT, and a filter matches only if it lists every category of
        // the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith("PROGRESS")) {
                    // The service posted its notification for this broadcast just before.
                    Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification);
                    progressTexts.add(shown.extras.getString(Notification.EXTRA_TEXT));
                } else if (!action.endsWith("STATUS_CHANGE")) {
                    // Keeps the word after the last dot, so "...AudioCache.broadcast.SAVED" is
                    // recorded as "SAVED".
                    answers.add(action.substring(action.lastIndexOf('.') + 1));
                }
            }
        }, filter);
        cache.switchCache("first", false);
        // Loading "first" before anything has been saved ends in ERROR. Clearing the list
        // afterwards lets each test count its own answers from zero.
        host.until(() -> answers.contains("ERROR"));
        answers.clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void setConnected(boolean connected) {
        // Hands ConnectivityChecker a connectivity broadcast directly, with EXTRA_NO_CONNECTIVITY
        // set to the inverse of connected.
        new ConnectivityChecker().onReceive(host.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    private void downloadBoth() throws Exception {
        assertTrue(cache.download(a));
        assertTrue(cache.download(b));
        // Three answers are expected: one DOWNLOADED per track, then the SAVED that follows them.
        host.until(() -> answers.size() >= 3);
    }

    @Test
    public void downloadsFetchTracksIntoTheCacheAndSaveIt() throws Exception {
        downloadBoth();

        assertEquals(List.of("DOWNLOADED", "DOWNLOADED", "SAVED"), answers);
        assertEquals("first track", new String(Files.readAllBytes(new File(cache.getPath(a)).toPath())));
        assertEquals("second track", new String(Files.readAllBytes(new File(cache.getPath(b)).toPath())));
        assertTrue(cache.isAvailable(a) && cache.isCached(b));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(b).status);
        // The notification shown at the last progress broadcast names the cached file.
        assertEquals(new File(cache.getPath(b)).getName(), progressTexts.get(progressTexts.size() - 1));

        // A second download of a cached link answers ALREADY_IN_CACHE instead of fetching again.
        assertTrue(cache.download(a));
        host.until(() -> answers.size() >= 4);
        assertEquals("ALREADY_IN_CACHE", answers.get(3));
    }

    @Test
    public void refusedTypesAndLostConnectivityDownloadNothing() throws Exception {
        String page = AppHost.base(server) + "/page.mp3";
        assertTrue(cache.download(page));
        host.until(() -> answers.size() >= 1);
        // Waiting for one answer is enough here, because the list already holds SAVED as well by
        // the time the wait ends.
        assertEquals(List.of("ERROR", "SAVED"), answers);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        // The refused type stops FileDownloader before it opens the output, so no file appears.
        assertFalse(new File(cache.getPath(page)).exists());

        setConnected(false);
        try {
            // While offline, download returns false at once; nothing is cached and no foreground
            // notification is shown.
            assertFalse(cache.download(a));
        } finally {
            // Restored even if the assertion fails, so later steps and tests run online.
            setConnected(true);
        }
        assertFalse(cache.isCached(a));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFileOrTellsWhyNot() throws Exception {
        downloadBoth();
        answers.clear();
        File fileA = new File(cache.getPath(a));
        File fileB = new File(cache.getPath(b));
        // b's file is replaced by a non-empty directory of the same path, so File.delete fails and
        // b's deletion answers ERROR.
        fileB.delete();
        new File(fileB, "blocker").mkdirs();

        // Deleting needs no network.
        setConnected(false);
        try {
            assertTrue(cache.delete(a));
            assertTrue(cache.delete(b));
        } finally {
            setConnected(true);
        }
        host.until(() -> answers.size() >= 2);

        // Answers follow the order of the delete calls: a is deleted, and b's failure answers
        // ERROR.
        assertEquals(List.of("DELETED", "ERROR"), answers);
        assertFalse(fileA.exists() || cache.isAvailable(a));
        // A failed delete leaves the item available.
        assertTrue(cache.isAvailable(b));
    }

    @Test
    public void deleteEndingAfterTheServiceStopsUpdatesItsMap() throws Exception {
        downloadBoth();
        // Holds the map registered for "first" so it can still be checked after the service is
        // destroyed.
        AudioCacheMap first = AudioCacheService.getCacheMap("first");
        assertTrue(cache.delete(a));
        // Destroys the service while FileDeleteTask is still pending.
        host.stop();
        // until idles the main looper, where the task's onPostExecute runs; the map is updated
        // even though the service is gone.
        host.until(() -> answers.contains("DELETED"));
        assertFalse(first.isDownloaded(a));
    }

    @Test
    public void boundCallsChangeTheMapInUse() throws Exception {
        List<String> changes = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent.getStringExtra("com.elnobex.best.rock.extra.STATUS"));
            }
        }, new IntentFilter(CACHE + "STATUS_CHANGE") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        cache.setStatus(a, CacheItem.Status.QUEUED);
        cache.setProgress(a, 40);
        cache.setFlag(a, true);
        host.until(() -> true);

        // Of the three calls, only setStatus sends STATUS_CHANGE, so exactly one QUEUED is
        // recorded.
        assertEquals(List.of("QUEUED"), changes);
        assertEquals(40, cache.getItem(a).progress);
        // setFlag(a, true) alone makes a count as available, with no download behind it.
        assertTrue(cache.isAvailable(a));
        assertFalse(cache.isCached(b));
        // A link the map doesn't know has the empty path.
        assertEquals("", cache.getPath(b));
    }

    @Test
    public void savedCacheComesBackAfterARestart() throws Exception {
        downloadBoth();
        answers.clear();
        // Sent through AppHost so that SAVE_CACHE reaches the running service instance.
        host.start(new Intent("com.elnobex.best.rock.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class));
        String pathOfB = cache.getPath(b);
        host.stop();
        // Drops the in-memory map for "first", so the restarted service has to read it back from
        // the saved file.
        AudioCacheService.registerCacheMap("first", null);

        AudioCacheService restarted = host.service(AudioCacheService.class);
        restarted.switchCache("first", false);
        host.until(() -> answers.contains("LOADED"));
        assertTrue(restarted.isAvailable(a) && restarted.isAvailable(b));
        assertEquals(pathOfB, restarted.getPath(b));

        // Loading a missing file answers FILE_NOT_FOUND from the loader and then ERROR from the
        // cache.
        host.start(new Intent("com.elnobex.best.rock.AudioCache.action.LOAD_CACHE", null, host.app,
                AudioCacheService.class).putExtra("com.elnobex.best.rock.extra.FILENAME", "missing"));
        assertEquals(List.of("SAVED", "LOADED", "FILE_NOT_FOUND", "ERROR"), answers);
    }

    @Test
    public void switchingAndMergingCarryTheItemsOver() throws Exception {
        cache.setFlag(a, true);
        // A map built directly and written under "second" supplies the saved items for the switch.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setDownloaded(b, true);
        other.writeFile(host.app, "second");
        host.start(new Intent("com.elnobex.best.rock.AudioCache.action.LOAD_CACHE", null, host.app,
                AudioCacheService.class).putExtra("com.elnobex.best.rock.extra.FILENAME", "second"));
        cache.switchCache("second", true);
        // After switching with true, a, which was flagged on the previous map, is still available
        // alongside b from "second".
        assertTrue(cache.isAvailable(a) && cache.isAvailable(b));

        other.setDownloaded("merged", true);
        other.writeFile(host.app, "third");
        // MERGE_AND_DELETE merges "third" into the map in use and removes the file, which is why
        // the wait is on the file disappearing.
        Intent mergeThird = new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.elnobex.best.rock.extra.FILENAME", "third")
                .putExtra("com.elnobex.best.rock.extra.MERGE_AND_DELETE", true);
        host.start(mergeThird);
        host.until(() -> !host.app.getFileStreamPath("third").exists());
        assertTrue(cache.isAvailable("merged") && cache.isAvailable(a));
        // The service's item for a equals the one in the registered "second" map, so the merge
        // went into that map.
        assertEquals(cache.getItem(a), AudioCacheService.getCacheMap("second").getItem(a));

        host.start(mergeThird);
        // The repeated merge finds no file, so FILE_NOT_FOUND follows the earlier LOADED.
        assertEquals(List.of("LOADED", "FILE_NOT_FOUND"), answers);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download starts under "first" and finishes after the switch to "second".
        assertTrue(cache.download(a));
        cache.switchCache("second", false);
        host.until(() -> answers.contains("DOWNLOADED"));

        // Reads "first" from disk into a fresh map to see where the finished download was
        // recorded.
        AudioCacheMap first = new AudioCacheMap(null);
        first.readFile(host.app, "first");
        assertTrue(first.isDownloaded(a));
        assertTrue(new File(first.getPath(a)).exists());
        // The map now in use, "second", has no record of a.
        assertFalse(cache.isCached(a));
    }
}
