/*
 * Shows the tracks of a playlist in a list and hands what the user does with them to background
 * services. On creation it registers for the playlist manager's local broadcasts and for
 * connectivity changes, binds the audio cache service and asks the playlist manager to load the
 * saved playlist file. A loaded or expanded playlist fills the list, while a not-loaded or
 * error-loading answer makes it expand the playlist from the shipped resource arrays instead. A
 * tap resolves the item through TrackResolver and sends AudioService the first link, or the cached
 * file path when the cache service reports the item available. A long press reads a downloaded
 * file's tags on a background task, and the trackInfo fields carry the result to dialogs 2 and 3
 * built in onCreateDialog.
 */
package com.elnobex.best.rock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen: the list of tracks. A tap plays a track; a long press offers its info, download and
 * delete.
 */
public class Audio271328 extends Activity {
    /**
     * The load request and the expand request both use this file name, so a playlist expanded from
     * resources is saved where the next start loads it.
     */
    static final String PLAYLIST_FILE = "best_rock.playlist";
    /**
     * Cache file the bound cache service is switched to as soon as it connects.
     */
    static final String CACHE_FILE = "best_rock.cache";
    private static final String PLAYLIST_ID = "best_rock";
    /**
     * Prefix of the extra keys sent to and read from the playlist manager; each key is this prefix
     * plus a name such as STATUS or FILENAME.
     */
    private static final String EXTRA = "com.elnobex.best.rock.PlaylistManager.extra.";
    /**
     * Item ids of the long-press menu, matched in onContextItemSelected.
     */
    private static final int MENU_TRACK_INFO = 1;
    private static final int MENU_DOWNLOAD = 2;
    private static final int MENU_DELETE = 3;

    /**
     * Last error text kept by ResolverCallback for codes -1 and -3; play shows it when a resolve
     * returns no result.
     */
    String playbackErrorText;
    /**
     * The track-info callbacks fill these fields, and buildTrackInfoText and dialog 2 read them.
     */
    String trackInfoName;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoComment;
    String trackInfoDescription;
    /**
     * Until this is true, dialog 2 shows an empty message.
     */
    boolean trackInfoReady;
    /**
     * Message of dialog 2, rebuilt from the fields above by buildTrackInfoText.
     */
    private String trackInfoText = "";

    /**
     * Tracks in list order: index i matches adapter row i, so tap and context-menu positions index
     * straight into it; showTracks keeps both lists in step.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Null until the connection reports in, and again after a disconnect or onDestroy; each use
     * checks for null, so a download or delete asked for before binding completes is ignored.
     */
    private AudioCacheService cacheService;
    /**
     * Retriever of the track-info load in progress, released by endTrackInfoLoad.
     */
    private MediaMetadataRetriever infoRetriever;
    private final ConnectivityChecker connectivityChecker = new ConnectivityChecker();

    /**
     * Action names are rebuilt from the manager's prefix on each broadcast and compared with the
     * same names registered in onCreate.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio271328_PlaylistManager.getActionPrefix() + "broadcast.";
            // Both a fresh load and a finished expansion show the playlist the manager holds, not
            // a value carried in the intent.
            if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
                showTracks(Audio271328_PlaylistManager.getLoadedPlaylist());
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)
                    || PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                // A missing playlist, or an ERROR broadcast whose STATUS extra names
                // ERROR_LOADING, falls back to the shipped arrays; an ERROR with any other status
                // changes nothing.
                expandShippedPlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only if AudioCacheService returns a ServiceBinder from onBind.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.switchCache(CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Rows hold only display names; the AudioItem objects stay in tracks.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(adapter);
        // The clicked position indexes tracks directly, which relies on tracks and the adapter
        // having the same order.
        list.setOnItemClickListener((parent, view, position, id) -> resolve(tracks.get(position)));
        // Enables the long-press menu of onCreateContextMenu on every row.
        registerForContextMenu(list);

        IntentFilter filter = new IntentFilter();
        String prefix = Audio271328_PlaylistManager.getActionPrefix() + "broadcast.";
        filter.addAction(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "ERROR");
        // IntentFilter lets an intent through only if each of its categories is listed, so the
        // filter names CATEGORY_DEFAULT for broadcasts that add it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below, so the answer to that request has a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Keeps ConnectivityChecker's static state current while this screen lives.
        registerReceiver(connectivityChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The answer to this request comes back as one of the broadcasts registered above.
        startService(Audio271328_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // A load or expansion still running is sent CANCEL before the receiver for its answer is
        // removed.
        if (Audio271328_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(Audio271328_PlaylistManager.getActionPrefix() + "action.CANCEL",
                    null, this, Audio271328_PlaylistManager.class));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unregisterReceiver(connectivityChecker);
        // Unbinding does not call onServiceDisconnected, so cacheService is cleared by hand on the
        // next line.
        unbindService(cacheConnection);
        cacheService = null;
        // Releases the retriever of any track-info load still in progress.
        endTrackInfoLoad();
        super.onDestroy();
    }

    /**
     * Replaces both the items and the rows; a null playlist leaves the list empty.
     */
    private void showTracks(Playlist playlist) {
        tracks.clear();
        adapter.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (AudioItem item : playlist.tracks) {
                adapter.add(item.name);
            }
        }
    }

    /**
     * The app's own playlist, expanded from the shipped arrays and saved for the next start.
     */
    private void expandShippedPlaylist() {
        // The manager's loaded playlist is replaced by one built from the id and title before the
        // expansion request is sent.
        Audio271328_PlaylistManager.setLoadedPlaylist(
                new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.playlist_title)).build());
        Intent expand = new Intent(Audio271328_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audio271328_PlaylistManager.class);
        // Resource ids of the four arrays the manager reads the tracks from; FILENAME and
        // SAVE_AFTER_EXPANDING ask for the result to be stored under PLAYLIST_FILE.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void resolve(AudioItem item) {
        // The callback keeps the item, so play receives it back together with the result.
        new TrackResolver(this, new ResolverCallback(item)).execute(item);
    }

    /**
     * Plays the resolved track's first link, or its cached file when it is downloaded.
     */
    private void play(AudioItem item, PlaylistResult result) {
        // A null result means resolving failed, and the toast shows the last error text that
        // ResolverCallback stored.
        if (result == null) {
            Toast.makeText(this, playbackErrorText, Toast.LENGTH_LONG).show();
            return;
        }
        String link = result.links.get(0);
        // A downloaded copy takes the place of the network link; an item the cache reports
        // available plays from its cache path.
        if (cacheService != null && cacheService.isAvailable(item.file)) {
            link = cacheService.getPath(item.file);
        }
        Intent intent = new Intent(this, AudioService.class);
        // These extra keys must match the ones AudioService reads in onStartCommand.
        intent.putExtra("com.elnobex.best.rock.extra.LINK", link);
        intent.putExtra("com.elnobex.best.rock.extra.NAME", item.name);
        startService(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // onContextItemSelected switches on these ids; the order values put info, download and
        // delete in that order.
        menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
        menu.add(0, MENU_DOWNLOAD, 1, R.string.download);
        menu.add(0, MENU_DELETE, 2, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu position indexes tracks, as in the tap handler.
        AudioItem item = tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId()) {
            case MENU_TRACK_INFO:
                loadTrackInfo(item);
                return true;
            case MENU_DOWNLOAD:
                // Without a bound service the request is dropped, but the item still counts as
                // handled.
                if (cacheService != null) {
                    cacheService.download(item.file);
                }
                return true;
            case MENU_DELETE:
                if (cacheService != null) {
                    cacheService.delete(item.file);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Shows dialog 3 while the tags of a downloaded track's file are read off the main thread.
     */
    private void loadTrackInfo(final AudioItem item) {
        // Each path below removes progress dialog 3, either at once or when the task finishes.
        showDialog(3);
        // Tags are read only from a cached file; a track that isn't downloaded, or the lack of a
        // bound service, goes straight to the name-and-description dialog.
        if (cacheService == null || !cacheService.isAvailable(item.file)) {
            new TrackInfoMissing(item).run();
            return;
        }
        final String path = cacheService.getPath(item.file);
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Kept in a field so that onDestroy or the finish callbacks can release it.
        infoRetriever = retriever;
        new AsyncTask<Void, Void, TrackInfo>() {
            // Set on the worker thread and read in onPostExecute, which runs on the main thread
            // after doInBackground returns.
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(Void... nothing) {
                try {
                    return new TrackInfo(retriever, path);
                } catch (RuntimeException ex) {
                    failed = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                // TrackInfoFailed does not release the retriever, so this path releases it first.
                if (failed) {
                    endTrackInfoLoad();
                    new TrackInfoFailed().run();
                } else {
                    new TrackInfoLoaded(item).onInfoLoaded(info);
                }
            }
        }.execute();
    }

    /**
     * Clearing the field after release makes repeated calls do nothing.
     */
    private void endTrackInfoLoad() {
        if (infoRetriever != null) {
            try {
                infoRetriever.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            infoRetriever = null;
        }
    }

    private void buildTrackInfoText() {
        // Missing values become empty strings, so no null reaches the format string.
        trackInfoText = getString(R.string.track_info_text, orEmpty(trackInfoTitle), orEmpty(trackInfoArtist),
                orEmpty(trackInfoAlbum), orEmpty(trackInfoComment), orEmpty(trackInfoDescription));
    }

    private static String orEmpty(String text) {
        return text != null ? text : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the info alert and dialog 3 the indeterminate progress dialog; the activity
        // keeps a created dialog, so the callbacks remove dialog 2 before showing it to make this
        // run again with the current fields.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackInfoName)
                    .setMessage(trackInfoReady ? trackInfoText : "")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Resolver callback bound to one AudioItem. A resolved result is passed to the activity together
     * with that item.
     */
    private final class ResolverCallback implements TrackResolver.Callback {
        private final AudioItem item;

        ResolverCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onItemResolved(PlaylistResult pr) {
            play(item, pr);
        }
 
        @Override
        public final void onErrorText(String errorText, int errorCode) {
            // Only codes -1 and -3 store the text as playbackErrorText. Any other error text is
            // dropped.
            switch (errorCode) {
                case -1:
                case -3:
                    playbackErrorText = errorText;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the track-info fields after the info loads, then swaps dialog 3 for dialog 2.
     */
    private final class TrackInfoLoaded implements TrackInfoListener {
        private final AudioItem item;

        TrackInfoLoaded(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(TrackInfo info) {
            removeDialog(3);

            endTrackInfoLoad();
            trackInfoName = item.name;
            // A null info still shows the dialog, with blank title, artist and album. Name and
            // description always come from the item.
            if (info != null) {
                trackInfoTitle = info.title;
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
            } else {
                trackInfoTitle = "";
                trackInfoArtist = "";
                trackInfoAlbum = "";
            }
            trackInfoComment = "";
            trackInfoDescription = item.description;

            buildTrackInfoText();
            // trackInfoReady must be set before showDialog(2) so the dialog sees the new values.
            trackInfoReady = true;
            // Without removeDialog, showDialog would reuse the stored dialog 2 and show the
            // previous track's title and text.
            removeDialog(2);
            showDialog(2);
        }
    }

    /**
     * Used when no info is available. Only the item's name and description are shown, and the other
     * fields are blanked.
     */
    private final class TrackInfoMissing implements Runnable {
        private final AudioItem item;

        TrackInfoMissing(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            removeDialog(3);

            endTrackInfoLoad();
            // Dialog 2 is dropped here too, so the next showDialog rebuilds it from the fields set
            // below.
            removeDialog(2);
            trackInfoName = item.name;
            trackInfoTitle = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoComment = "";
            trackInfoDescription = item.description;

            buildTrackInfoText();
            // Set before showDialog(2), matching the info-loaded path.
            trackInfoReady = true;
            showDialog(2);
        }
    }

    /**
     * Failure path: dialog 3 is dismissed and a long toast is shown instead of the info dialog.
     */
    private final class TrackInfoFailed implements Runnable {
        @Override
        public final void run() {
            // Dialog 2 and the trackInfo fields keep their previous values on this path.
            removeDialog(3);
            
            Toast.makeText(Audio271328.this,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }
}
