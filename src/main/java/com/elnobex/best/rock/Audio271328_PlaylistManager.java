/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the loaded playlist from four string-array
 * resources, and SAVE writes a playlist to a private app file. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so the static getStatus helpers can report progress to
 * other components. Results go out as local broadcasts. The static loadedPlaylist is the shared
 * state: a successful LOAD or EXPAND sets it, and EXPAND and SAVE read it, so a LOAD must succeed
 * first. CANCEL is handled in onStartCommand on the main thread, so it takes effect while a job is
 * still running.
 */
package com.elnobex.best.rock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import com.elnobex.best.rock.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands a playlist; saves a playlist created in-memory
 * to a file.
 */
public class Audio271328_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers. It is replaced only after a successful load or
     * expansion, and each time before the broadcast that announces it.
     */
    private static Playlist loadedPlaylist = null; 
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread; volatile makes the
     * write visible to the running job.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save, so onStartCommand and onDestroy can mark the current file
     * operation as cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    /**
     * Created per EXPAND request and kept here so a cancel arriving during the build can reach it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    
    /**
     * Stays null until onCreate runs, and every broadcast in this class depends on it.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Audio271328_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio271328_PlaylistManager");
    }

    /**
     * The action built here matches the LOAD string onHandleIntent tests. A max age of 0 makes
     * loadPlaylist accept a file of any age, because its first age check is maxAge <= 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() +
                "action.LOAD", null, context, Audio271328_PlaylistManager.class);
        loadIntent.putExtra("com.elnobex.best.rock.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.elnobex.best.rock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Used to build both the action names and the broadcast names. Extras use a different prefix,
     * without the Audio271328 segment, so receivers must use each one exactly as written.
     */
    public static String getActionPrefix() {
        return "com.elnobex.best.rock.Audio271328.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio271328_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Stored values are enum names written by
     * setStatus, and valueOf maps them back to constants.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences(
                "com.elnobex.best.rock.Audio271328.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            pStatus = PlaylistStatus.valueOf(status);
        }

        return pStatus;
    }

    /**
     * Reads the persisted status, so the result is the last value written, even when no job is
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus pStatus = getStatus(context);
        ret = (pStatus == PlaylistStatus.EXPANDING);
        return ret;
    }

    /**
     * True for either of the two states in which the loaded playlist may still be replaced.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus pStatus = getStatus(context);
        ret = (pStatus == PlaylistStatus.LOADING) ||
              (pStatus == PlaylistStatus.EXPANDING);
        return ret;
    }

    /**
     * EXPANDING counts here as well, because an EXPAND request with SAVE_AFTER_EXPANDING goes on
     * to call savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus pStatus = getStatus(context);
        ret = (pStatus == PlaylistStatus.SAVING) ||
              (pStatus == PlaylistStatus.EXPANDING);
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent reaches onHandleIntent.
        broadcastManager =
            LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the file state is left alone. Otherwise, a file still LOADING or
        // SAVING is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistFile != null) &&
            ((playlistFile.state == FileState.LOADING) ||
             (playlistFile.state == FileState.SAVING))) {
            playlistFile.state = FileState.CANCELLED;
        }

        // Only an expander that has not finished is cancelled; a finished one is left as it is.
        if ((playlistExpander != null) &&
            ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
             (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, ahead of the queue, so the flags are set while the worker may
        // still be inside loadPlaylist or the expander build.
        if ((intent != null) && "com.elnobex.best.rock.Audio271328.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            
            if (playlistFile != null) {
                // Mark the running file operation as cancelled.
                playlistFile.state = FileState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancellation checks.
            stopSelf();
        }
        // Every intent is still queued for onHandleIntent, CANCEL included, where its branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast intents we can send to the UI:
     *     PlaylistManager.broadcast.ERROR
     *       PlaylistManager.extra.STATUS : name of the current status
     *       PlaylistManager.extra.FILENAME : name of playlist we were
     *           currently operating on (loading/saving), if any
     *       PlaylistManager.extra.PLAYLIST_ID : playlist ID of the
     *           playlist being expanded, if any
     *
     *     PlaylistManager.broadcast.PLAYLIST_LOADED - indicates
     *       we have finished loading a Playlist so that others can
     *       interrogate getLoadedPlaylist() when this is received.
     *       PlaylistManager.extra.FILENAME : name of playlist loaded
     *       PlaylistManager.extra.PLAYLIST_ID : playlist ID of the
     *           loaded playlist
     *
     *     PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
     *       PlaylistManager.extra.STATUS : name of the current status
     *       PlaylistManager.extra.FILENAME : name of playlist requested
     *     
     *     PlaylistManager.broadcast.PLAYLIST_EXPANDED - indicates
     *       we have finished expanding a Playlist so that others can
     *       interrogate getLoadedPlaylist() when this is received.
     *       PlaylistManager.extra.PLAYLIST_ID : playlist ID of the
     *           expanded playlist
     *      
     *     PlaylistManager.broadcast.PLAYLIST_SAVED - indicates
     *       we have finished saving a PlaylistFile to disk from
     *       in-memory.
     *       PlaylistManager.extra.FILENAME : name of playlist successfully
     *           written to disk
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        
        if (intent != null) {
            action = intent.getAction();

            if ("com.elnobex.best.rock.Audio271328.PlaylistManager.action.LOAD".equals(action)) {
                // Set first, so a getStatus call made during the load reports LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.elnobex.best.rock.PlaylistManager.extra.FILENAME"); 
                // Defaults to one day only when the extra is missing.
                final long maxAge = intent.getLongExtra(
                        "com.elnobex.best.rock.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    // Returns null unless the status becomes FRESH. The status it sets (STALE,
                    // NOT_FOUND or ERROR_LOADING) is what the PLAYLIST_NOT_LOADED broadcast
                    // reports.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Any of the three cancellation sources overrides the load result, even when a
                    // playlist was returned.
                    if (cancelled ||
                        ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent intentP = new Intent();
                            intentP.setAction(
                                    getActionPrefix() +
                                    "broadcast.PLAYLIST_LOADED");
                            intentP.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before sending, so receivers that call getLoadedPlaylist()
                            // on PLAYLIST_LOADED see the new playlist.
                            Audio271328_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            intentP.putExtra("com.elnobex.best.rock.PlaylistManager.extra.FILENAME", filename);
                            intentP.putExtra("com.elnobex.best.rock.PlaylistManager.extra.PLAYLIST_ID",
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(
                                    intentP);
                        } else {
                            Intent intentP = new Intent();
                            intentP.setAction(
                                    getActionPrefix() +
                                    "broadcast.PLAYLIST_NOT_LOADED");
                            intentP.addCategory(Intent.CATEGORY_DEFAULT);
                            // This holds the status left by loadPlaylist. For example, a load that
                            // ends in state FAILED without an exception sets no new status, so
                            // LOADING is sent.
                            intentP.putExtra("com.elnobex.best.rock.PlaylistManager.extra.STATUS", status.name());
                            intentP.putExtra("com.elnobex.best.rock.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(
                                    intentP);
                        }
                    }
                } else {
                    // No filename provided.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.elnobex.best.rock.Audio271328.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a loaded playlist; without one, the outer else reports
                // ERROR_EXPANDING with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;

                Playlist playlist = null;
                Playlist loadedPlaylist = Audio271328_PlaylistManager.loadedPlaylist;

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The id is kept before playlist is reassigned to the build result, which may
                    // be null, so error broadcasts can still name it.
                    String playlistId = playlist.id;

                    boolean expanded = false;
                    // Each id defaults to 0 when its extra is absent, and all four are passed to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(
                            "com.elnobex.best.rock.PlaylistManager.extra.FILES_RES_ID", 0); 
                    final int titlesResId = intent.getIntExtra(
                            "com.elnobex.best.rock.PlaylistManager.extra.TITLES_RES_ID", 0); 
                    final int descriptionsResId = intent.getIntExtra(
                            "com.elnobex.best.rock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
                    final int typesResId = intent.getIntExtra(
                            "com.elnobex.best.rock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 

                    final String playlistOutputFile =
                        intent.getStringExtra("com.elnobex.best.rock.PlaylistManager.extra.FILENAME");
                    // A missing filename gives null, and !"".equals(null) is true, so the flag is
                    // still read; savePlaylist then reports ERROR_SAVING for the null name. Only
                    // an empty string keeps saveAfterExpanding false.
                    if (!"".equals(playlistOutputFile)) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(
                                "com.elnobex.best.rock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
                    }

                    // A cancel that arrived before this point skips building the expander at all.
                    if (cancelled) {
                        expanded = false;
                    } else if (playlist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the build, so onStartCommand or onDestroy
                            // can cancel it mid-build.
                            playlistExpander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                // A local reference keeps the calls below on one instance, even if
                                // the volatile field is reassigned.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;
                                // playlist becomes the built result, and expanded is true only
                                // when that result is non-null.
                                expanded = (playlist =
                                        expander.withTracks(files, titles, descriptions, types)
                                                .build()) != null;
                            }
                        }
                    }

                    // Cancellation before or during the build takes precedence over a successful
                    // expansion.
                    if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded) {
                            setStatus(PlaylistStatus.EXPANDED);
    
                            // AudioService is notified before the broadcast goes out.
                            AudioService.notifyPlaylistExpanded(playlist);
    
                            if (playlist != null) {
                                Intent intentP = new Intent();
                                intentP.setAction(
                                        getActionPrefix() +
                                        "broadcast.PLAYLIST_EXPANDED");
                                intentP.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, for the same reason as in LOAD.
                                Audio271328_PlaylistManager.loadedPlaylist = playlist;
                                intentP.putExtra("com.elnobex.best.rock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(
                                        intentP);
                            }
                            
                            // savePlaylist then overwrites EXPANDED with SAVING, and then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, playlistOutputFile);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                    }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                    
            } else if ("com.elnobex.best.rock.Audio271328.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static loadedPlaylist. When it is null, savePlaylist skips writing and
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        loadedPlaylist,
                        intent.getStringExtra("com.elnobex.best.rock.PlaylistManager.extra.FILENAME"));
            } else if ("com.elnobex.best.rock.Audio271328.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    /**
     * The field is set first, then written with commit(), which stores it synchronously, so
     * another component calling getStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences("com.elnobex.best.rock.Audio271328.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the error status before calling this method.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
                getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.best.rock.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.elnobex.best.rock.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.elnobex.best.rock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a Playlist only when the file loads without cancellation or failure and is fresh
     * enough. Every other path returns null, with its status set as described at each branch.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long fileAge = 0;
        
        // Assigned to the field before load, so a cancel can mark this file while it is still
        // reading.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long curTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or FAILED load sets no status here and returns null.
                if (!playlistFile.isCancelled() && (playlistFile.state != FileState.FAILED)) {
                    fileAge = curTime - playlistFile.timestamp;
                    
                    // Example with the one-day default of 86,400,000 ms: a timestamp two days old
                    // gives a fileAge of 172,800,000, so the status is STALE. A timestamp in the
                    // future gives a negative age, which is also STALE. A maxAge of 0 accepts any
                    // age.
                    if ((maxAge <= 0) ||
                        ((fileAge >= 0) && (fileAge <= maxAge))) {
                        playlist = new Playlist(playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.notifyPlaylistLoaded(playlist);
                    } else {
                        // file is too old or we have an error calculating
                        // the age of the file
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file maps to NOT_FOUND; any other IOException maps to ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to a private app file and reports SAVED with PLAYLIST_SAVED, or
     * ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        
        if (playlist != null) {
            // A null playlist, or a null or empty filename, skips writing and leaves saved false.
            if ((filename == null) || "".equals(filename)) {
                saved = false;
            } else {
                setStatus(PlaylistStatus.SAVING);
    
                // Held in the field so cancellation code can see this file while it is saving.
                playlistFile = new Playlist.PlaylistFile(playlist);
    
                if (playlistFile != null) {
                    try {
                        Playlist.PlaylistFile pf = playlistFile;
                        pf.state = FileState.SAVING;
                        DataOutputStream out = null;
                        // The inner try marks the file FAILED and rethrows, so the outer catch
                        // skips saved = true. The finally block flushes and then closes, and
                        // closes even if the flush throws.
                        try {
                            out = new DataOutputStream(
                                new BufferedOutputStream(
                                        openFileOutput(
                                            filename,
                                            MODE_PRIVATE)));
                            pf.write(out);
                            pf.state = FileState.SAVED;
                        } catch (IOException ex) {
                            saved = false;
                            pf.state = FileState.FAILED;
                            throw ex;
                        } finally {
                            if (out != null) {
                                try {
                                    out.flush();
                                } finally {
                                    out.close();
                                }
                            }
                        }
                        // Reached only when writing, flushing and closing all succeeded; an
                        // IOException from close also lands in the outer catch.
                        saved = true;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Any failure above, or any skipped write, ends in ERROR_SAVING with an ERROR broadcast
        // that carries the filename.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);

            Intent intentP = new Intent();
            intentP.setAction(
                    getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intentP.addCategory(Intent.CATEGORY_DEFAULT);
            intentP.putExtra("com.elnobex.best.rock.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intentP);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


}
