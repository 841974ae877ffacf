/*
 * Runs the main screen against tracks served over local HTTP and checks what the user sees: the
 * rows of the track list, playback started through the audio service, the foreground notification,
 * toasts and the track-info dialog. Most tests write a saved playlist of served links before
 * launch so the screen loads it. They then tap rows or pick context-menu items and wait with
 * host.until for the effect. Shadow registrations for media info and metadata are made before the
 * player or retriever reads the matching source.
 */
package com.elnobex.best.rock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AppHost host = new AppHost();
    /**
     * Served files by request path, each mapped to its content type and body; entries are added
     * after the map is handed to AppHost.serve.
     */
    private final Map<String, String[]> files = new HashMap<>();
    private HttpServer server;
    private String base;

    @After
    public void stopServer() {
        // Only tests that call launchOnServedTracks start a server, so it may be null here.
        if (server != null) {
            server.stop(0);
        }
    }

    private static List<String> rows(Audio271328 screen) {
        ListView list = screen.findViewById(R.id.tracks);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    /**
     * Serves song.mp3, radio.m3u (listing song.mp3) and empty.m3u, and starts the screen on a
     * saved playlist of those and of gone.m3u, which is not served.
     */
    private Audio271328 launchOnServedTracks() throws Exception {
        server = AppHost.serve(files);
        base = AppHost.base(server);
        files.put("/song.mp3", new String[] {"audio/mpeg", "ID3 song"});
        // The playlist file lists song.mp3, so tapping radio is expected to end up playing the
        // same source as tapping song.
        files.put("/radio.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Song\n" + base + "/song.mp3\n"});
        files.put("/empty.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n"});
        String[] names = {"song", "radio", "empty", "gone"};
        // gone.m3u has no entry in files, which gives the unreadable-link case on row 3.
        String[] links = {base + "/song.mp3", base + "/radio.m3u", base + "/empty.m3u", base + "/gone.m3u"};
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test rock")
                .withTracks(links, names, new String[] {"A song", "A radio", "Nothing", "Gone"},
                        new String[] {"mp3", "m3u", "m3u", "m3u"})
                .build();
        // Written to the file the screen reads at start, so launch shows these four rows rather
        // than the shipped tracks.
        try (DataOutputStream out = new DataOutputStream(
                host.app.openFileOutput(Audio271328.PLAYLIST_FILE, 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        // Lets the shadow player prepare the song URL, with a 1000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(links[0]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio271328 screen = host.launch();
        assertEquals(Arrays.asList(names), rows(screen));
        return screen;
    }

    private void tap(Audio271328 screen, int row) throws Exception {
        // Resetting toasts here lets callers treat shownToastCount() > 0 as a toast caused by this
        // tap.
        ShadowToast.reset();
        ListView list = screen.findViewById(R.id.tracks);
        list.performItemClick(null, row, row);
    }

    /**
     * Calls the screen's handler as if item id item were chosen from the context menu of row.
     * Going by the tests, 1 shows track info, 2 caches the track and 3 removes it from the cache.
     */
    private void menu(Audio271328 screen, int row, int item) {
        screen.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        });
    }

    @Test
    public void firstStartExpandsTheShippedTracksAndTheNextLoadsThem() throws Exception {
        Resources res = host.app.getResources();
        List<String> shipped = Arrays.asList(res.getStringArray(R.array.track_titles));

        assertEquals(shipped, rows(host.launch()));
        assertEquals(PlaylistStatus.SAVED, Audio271328_PlaylistManager.getStatus(host.app));

        // Clearing the in-memory playlist makes the second launch read the file saved by the
        // first, which reports FRESH instead of SAVED.
        Audio271328_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(shipped, rows(host.launch()));
        assertEquals(PlaylistStatus.FRESH, Audio271328_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void tapPlaysDirectAndPlaylistLinksOrShowsTheError() throws Exception {
        Audio271328 screen = launchOnServedTracks();
        AudioService audio = host.service(AudioService.class);
        // Row 0 links to song.mp3 directly and row 1 to radio.m3u; each tap must start a new
        // player instance whose source is song.mp3.
        for (int row = 0; row < 2; row++) {
            MediaPlayer before = audio.player;
            tap(screen, row);
            host.until(() -> audio.player != before
                    && shadowOf(audio.player).getState() == ShadowMediaPlayer.State.STARTED);
            assertEquals(DataSource.toDataSource(base + "/song.mp3"), shadowOf(audio.player).getDataSource());
        }
        Notification shown = shadowOf(audio).getLastForegroundNotification();
        assertEquals("Test rock", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification shows the playlist title and the name of the last tapped row.
        assertEquals("radio", shown.extras.getString(Notification.EXTRA_TEXT));

        tap(screen, 2);
        host.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(screen.getString(R.string.playlist_is_empty), ShadowToast.getTextOfLatestToast());
        tap(screen, 3);
        host.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(screen.getString(R.string.unable_to_read_link), ShadowToast.getTextOfLatestToast());
    }

    private CharSequence infoDialog() throws Exception {
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void trackMenuShowsInfoDownloadsPlaysAndDeletes() throws Exception {
        Audio271328 screen = launchOnServedTracks();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String song = base + "/song.mp3";
        // Caching row 0 first gives a local path, on which title, artist and album metadata are
        // then registered.
        menu(screen, 0, 2);
        host.until(() -> cache.isAvailable(song));
        String path = cache.getPath(song);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");

        menu(screen, 0, 1);
        assertEquals("song|" + screen.getString(R.string.track_info_text, "Title", "Artist", "Album", "", "A song"),
                infoDialog());
        ShadowAlertDialog.reset();
        menu(screen, 1, 1);
        // Row 1 was never cached, and its info has empty title, artist and album, with only the
        // description filled.
        assertEquals("radio|" + screen.getString(R.string.track_info_text, "", "", "", "", "A radio"), infoDialog());

        // Once cached, tapping row 0 is expected to play the local file rather than the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(screen, 0);
        AudioService audio = host.service(AudioService.class);
        host.until(() -> audio.player != null && shadowOf(audio.player).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());

        // Making the retriever throw for the cached path turns the info request into the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        ShadowToast.reset();
        menu(screen, 0, 1);
        host.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        menu(screen, 0, 3);
        // Removing the track is expected both to clear its cache entry and to delete the file.
        host.until(() -> !cache.isAvailable(song));
        assertFalse(new File(path).exists());
    }
}
