/*
 * Drives the playlist manager service with expand, save, load and cancel intents, and checks the
 * replies it broadcasts locally. Before each test, a receiver records every reply as its broadcast
 * name, followed by a space and the status extra when one is set, in the order received. Each test
 * then compares that list and the manager's static state. The loaded playlist is held statically
 * in the manager, so tests set or clear it before starting requests.
 */
package com.elnobex.best.rock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audio271328_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are spelled out here rather than taken from the manager, so they must match the
     * names the manager reads and writes.
     */
    private static final String EXTRA = "com.elnobex.best.rock.PlaylistManager.extra.";
    private final AppHost host = new AppHost();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + answer);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // PREFIX.length() + 10 skips the prefix and the ten characters of "broadcast.". So
                // PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with status STALE is recorded as
                // "PLAYLIST_NOT_LOADED STALE".
                answers.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent request(String action, String filename) {
        // The explicit component sends the intent to the manager service. Its action is PREFIX,
        // then "action.", then the request name, and the filename extra may be null or empty.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio271328_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Only the titles array varies; files, descriptions and types always come from the shipped
     * track arrays, and the target filename is "list".
     */
    private Intent expand(int titlesResId) {
        return request("EXPAND", "list")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() throws Exception {
        // Expansion needs a loaded playlist, as expandAndSaveErrors shows, so an empty one titled
        // Rock is set first.
        Audio271328_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("rock", "Rock").build());
        host.start(expand(R.array.track_titles));
        host.start(request("SAVE", "list"));
        Playlist expanded = Audio271328_PlaylistManager.getLoadedPlaylist();
        Audio271328_PlaylistManager.setLoadedPlaylist(null);
        host.start(Audio271328_PlaylistManager.createLoadIntent(host.app, "list"));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), answers);
        assertEquals(PlaylistStatus.FRESH, Audio271328_PlaylistManager.getStatus(host.app));
        Playlist loaded = Audio271328_PlaylistManager.getLoadedPlaylist();
        assertEquals("Rock", loaded.title);
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, loaded.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            AudioItem item = loaded.tracks.get(i);
            AudioItem before = expanded.tracks.get(i);
            assertEquals(titles[i], item.name);
            assertEquals(List.of(before.file, before.description, before.type),
                    List.of(item.file, item.description, item.type));
        }
    }

    @Test
    public void loadTellsMissingStaleAndForeignFiles() throws Exception {
        Playlist.PlaylistFile old = new Playlist.PlaylistFile(
                new Playlist.PlaylistExpander("rock", "Rock").build());
        // Moving the timestamp back two days (2 × 86,400,000 = 172,800,000 ms) makes this file
        // answer STALE on load.
        old.timestamp -= 2 * 86400000L;
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("old", 0))) {
            old.write(out);
        }
        // An empty file with no playlist data; loading it is expected to answer NOT_LOADED with
        // status LOADING and leave the manager loading.
        host.app.openFileOutput("foreign", 0).close();

        host.start(Audio271328_PlaylistManager.createLoadIntent(host.app, "missing"));
        host.start(request("LOAD", "old"));
        host.start(request("LOAD", "foreign"));

        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED LOADING"), answers);
        assertTrue(Audio271328_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(Audio271328_PlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void expandAndSaveErrors() throws Exception {
        host.start(expand(R.array.track_titles));
        Audio271328_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("rock", "Rock").build());
        // With a playlist now loaded, expansion still fails when a platform string array is passed
        // as the track titles.
        host.start(expand(android.R.array.emailAddressTypes));
        // An empty filename makes the save fail with ERROR_SAVING.
        host.start(request("SAVE", ""));

        assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), answers);
        // The failed expansions leave the loaded playlist with no tracks.
        assertEquals(0, Audio271328_PlaylistManager.getLoadedPlaylist().tracks.size());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        Audio271328_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("rock", "Rock").build());
        // All three commands go to one service instance with start ids 1 to 3. The cancel comes
        // first, and both later requests are expected to answer as cancelled.
        Robolectric.buildService(Audio271328_PlaylistManager.class).create()
                .withIntent(request("CANCEL", null)).startCommand(0, 1)
                .withIntent(request("LOAD", "list")).startCommand(0, 2)
                .withIntent(expand(R.array.track_titles)).startCommand(0, 3);
        // Waits until two replies have arrived before checking them.
        host.until(() -> answers.size() >= 2);

        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), answers);
        assertFalse(Audio271328_PlaylistManager.isExpanding(host.app));
    }
}
