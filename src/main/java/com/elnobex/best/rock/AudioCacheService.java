/*
 * Keeps the app's audio cache map in memory as a bound and started Android service, and
 * coordinates the background services that load and save cache files and download audio into them.
 * Commands arrive as onStartCommand actions or as direct calls through the binder. Each one
 * updates the active AudioCacheMap, starts a loader, saver, downloader or updater service, and
 * reports results as local broadcasts. The inner receivers take those services' result broadcasts
 * and feed them back into the active map, the pending-download set and the foreground
 * notification. State shared across all of this includes the static registry of maps by file name,
 * the in-progress load and save names that block duplicate requests, and the activity and save
 * times that decide whether a save is needed. onCreate must run first, since it creates the
 * broadcast manager that every method here sends through.
 */
package com.elnobex.best.rock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheListener so bound clients can drive the active map directly. The CacheListener
 * methods below only forward to the active map and do nothing when no map is active, as after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Static, so registered maps outlive any single service instance and every instance sees them.
     * Keyed by cache file name and created lazily by registerCacheMap, so it stays null until the
     * first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    // Name of the cache file backing cacheMap.
    String currentFile = "";
    /**
     * Name of a load waiting behind a save. The saver receiver starts and clears it on SAVED,
     * CANCELLED or ERROR, and loadFile clears it when that same name gets loaded directly.
     */
    private String queuedFile = "";
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onCreate and
     * onDestroy test these fields so a receiver is never registered or unregistered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is in progress. loadFile refuses a second load of the same
     * name. The loader receiver resets it to "" when that load finishes, fails or is cancelled,
     * and onCreate and onDestroy reset it too.
     */
    private String loadingFile;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Time of the last SAVED reply for savingFile, in milliseconds. needsSave compares it with
     * lastActivityTime.
     */
    private long lastSaveTime;

    // Used to send and receive local broadcasts
    LocalBroadcastManager broadcastManager;

    // Reports file deletions done by the cache map
    private AudioCacheMap.FileDeleteCallback mapListener = new AudioCacheMap.FileDeleteCallback() {
        // Forwards the map's delete results. A success becomes a DELETED broadcast with uri and
        // path; a failure becomes an ERROR broadcast carrying the localized message built with the
        // file path.
        @Override
        public final void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
			    broadcastDeleted(uri, path);
            } else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // cacheMap is the one the service is using (the CacheListener methods
    // modify it), whereas cacheMaps keeps all registered cache maps by
    // their file name.
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    // Optional listener notified of status changes
    private StatusListener listener;
    /**
     * Given to each map the service makes active. Every item status change stamps
     * lastActivityTime, which keeps needsSave true until the next SAVED reply. It then broadcasts
     * STATUS_CHANGE with the status enum's name and the item's uri, and finally tells the optional
     * listener.
     */
    private CacheListener.StatusListener itemListener = new CacheListener.StatusListener() {
        @Override
        public final void setStatus(String uri, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elnobex.best.rock.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elnobex.best.rock.extra.STATUS", status.name());
            intent.putExtra("com.elnobex.best.rock.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.setStatus(uri, status);
        }
    };
    // Notifications are used while downloading files
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused. All download notifications therefore share
	 * one look, and the content text and progress from the last call stay until changed.
	 */
	private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads counted as started by startDownload and not yet finished. The downloader and
     * updater receivers count it down and clamp it at 0; reaching 0 triggers a save check and
     * leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * Last time the cache map changed or a file was loaded into it, in milliseconds.
     */
    private long lastActivityTime;
    /**
     * Uris whose downloads are in flight. It is null when empty: every removal site sets it back
     * to null once the set empties, and trackDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file whose save is in progress. saveFile skips another save of the same
     * name until the saver replies.
     */
    private String savingFile;

    /**
     * A null or empty name is ignored. A null map removes the name's entry instead of storing it,
     * since ConcurrentHashMap accepts no null values. Registering again under the same name
     * replaces the earlier map in the registry.
     */
    public static void registerCacheMap(String audioCacheFile, AudioCacheMap cacheMap) {
        if (audioCacheFile == null || audioCacheFile.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        // In case the map could be instantiated, do register it
        if (cacheMaps != null) {
            if (cacheMap != null)
                cacheMaps.put(audioCacheFile, cacheMap);
            else
                cacheMaps.remove(audioCacheFile);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String audioCacheFile) {
        if (audioCacheFile != null && audioCacheFile.length() > 0 && cacheMaps != null)
            return cacheMaps.get(audioCacheFile);
        else
            return null;
    }

    /**
     * Reads the flag that markNotFound sets, stored under "notfound_" plus the name, e.g.
     * "notfound_cache.dat". An empty name or a missing key gives false. The name must not be null,
     * since its length is read first.
     */
    static boolean isNotFound(Context context, String audioCacheFile) {
        if (audioCacheFile.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (sp != null)
                return sp.getBoolean("notfound_" + audioCacheFile, false);
        }
        return false;
    }

    /**
     * Writes the flag with apply, which updates the in-memory preferences at once and writes to
     * disk in the background, so isNotFound sees the flag right away in this process.
     */
    private static void markNotFound(Context context, String audioCacheFile) {
        if (audioCacheFile == null || audioCacheFile.length() <= 0)
            return;
        // Set the file-not-found flag for this audio cache file.
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
        if (sp == null)
            return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + audioCacheFile, true);
        editor.apply();
    }

    /**
     * True when something changed after the last confirmed save. Example: a status change at 5000
     * ms after a save confirmed at 4000 ms gives true, and a SAVED reply at 6000 ms makes it false
     * again. Both times start at 0, so a fresh service needs no save until some activity happens.
     */
    private boolean needsSave() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Saves the active map under currentFile. saveFile itself ignores an empty currentFile or a
     * null map.
     */
    private void saveIfNeeded() {
        if (!needsSave())
            return;
        saveFile(currentFile, cacheMap);
    }

    /**
     * The map is registered under the name first, so it can be found by that name. savingFile is
     * set before the saver starts, so a repeated request for the same file is dropped until the
     * saver replies. ContextCompat.startForegroundService calls startForegroundService on Android
     * O and later, and startService on earlier versions.
     */
    private void saveFile(String audioCacheFile, AudioCacheMap cacheMap) {
        // Save this map, registering it in the service's map list.
        if (audioCacheFile == null || audioCacheFile.length() <= 0
                || cacheMap == null || audioCacheFile.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(audioCacheFile, cacheMap);
        intent.putExtra("com.elnobex.best.rock.extra.FILENAME", audioCacheFile);
        savingFile = audioCacheFile;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so the repeated progress updates replace it
     * silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The set is created on demand because the receivers reset it to null once it is empty. Adding
     * a uri that is already present changes nothing.
     */
    private void trackDownload(String audioLink) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(audioLink);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. It is used when no message is available
     * or the failure is not tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.best.rock.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.best.rock.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the active map under the given name, which may differ from currentFile. This also
     * registers the active map under that name.
     */
    final void save(String audioCacheFile) {
        saveFile(audioCacheFile, cacheMap);
    }

    /**
     * Like the other CacheListener methods, this does nothing while no map is active.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Reports a finished download, whether it landed in the active map or the updater recorded it
     * in another cache file.
     */
    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.best.rock.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.best.rock.extra.FROM_URI", uri);
        intent.putExtra("com.elnobex.best.rock.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null uri or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null
                && pendingDownloads.contains(uri);
    }

    /**
     * Makes the map registered under the name active. When none is registered, it registers a new
     * empty map and starts loading the file, so the new map stays empty until the loader replies.
     * An existing map gets this service's callbacks reattached, since onDestroy detaches them.
     * With merge true, merge is called on the registered map with the previously active map as
     * argument. The previously active map keeps any registration it had.
     */
    final void switchCache(String audioFileName, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(audioFileName);
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            // The new map gets this service's status listener; its delete callback is the one
            // passed to its constructor.
            cacheMap.statusListener = itemListener;
            registerCacheMap(audioFileName, cacheMap);
            loadFile(audioFileName);
        } else {
            cacheMap.deleteCallback = mapListener;
            cacheMap.statusListener = itemListener;
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
        }
        this.cacheMap = cacheMap;
        this.currentFile = audioFileName;
    }

    /**
     * Returns true when the download is already pending, is already cached on disk, or was just
     * started. Returns false for a null or empty uri, no active map, or no connectivity.
     */
    public final boolean startDownload(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            // Returns TRUE because we're trying to download this file, and
            // it's in an intermediate state.
            return true;
        }
        // Basic checks on the parameters passed in.
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return false;
        // Skip download if the file is already in the cache and it hasn't
        // been requested to be overwritten.
        if (!overwrite && cacheMap.isDownloaded(uri)) {
            // The downloaded flag alone is not trusted: the file must also exist. If it is gone,
            // the code falls through and downloads it again.
            String filePath = cacheMap.getPath(uri);
            // If the file really exists...
            if (new File(filePath).exists()) {
                // ...update it and return TRUE.
                cacheMap.setStatus(uri, CacheItem.Status.READY);
                // Clients get ALREADY_IN_CACHE with the path instead of DOWNLOADED. No
                // notification, counter change or pending entry is made on this path.
                Intent intent = new Intent();
                intent.setAction("com.elnobex.best.rock.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.elnobex.best.rock.extra.FROM_URI", uri);
                intent.putExtra("com.elnobex.best.rock.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Start an intent service to perform this download
        if (ConnectivityChecker.isAvailable()) {
            // Every started download posts under the same notification id, so only one
            // notification exists. Progress broadcasts later replace its text and bar.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Only a download that starts is counted and shown, since only its result counts it
            // off again.
            ++activeDownloads;
            // Makes the service a foreground one while downloads run. stopForeground is called
            // once the counter drops back to 0.
            startForeground(R.id.audio_download_notification, notification);
            Intent intent = new Intent(this, FileDownloader.class);
            // Marks the item as queued.
            cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
            // Sets up the audio cache folder. If it already exists, it's a
            // no-op.
            new File(cacheMap.getDirectory()).mkdirs();
            // The file name is chosen and stored in the map before getPath is read, so TO_PATH
            // points at the new file inside the directory just created.
            String path = cacheMap.createFileName(uri);
            cacheMap.setFileName(uri, path);
            intent.putExtra("com.elnobex.best.rock.extra.FROM_URI", uri);
            intent.putExtra("com.elnobex.best.rock.extra.TO_PATH", cacheMap.getPath(uri));
            intent.putExtra("com.elnobex.best.rock.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.elnobex.best.rock.extra.AUTOPLAY", autoplay);
            // The downloader echoes this name back in its broadcasts. FileDownloaderReceiver
            // compares it with currentFile to tell whether the result belongs to the active map,
            // even after a switch.
            intent.putExtra("com.elnobex.best.rock.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.elnobex.best.rock.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.elnobex.best.rock.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.elnobex.best.rock.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.elnobex.best.rock.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            // Marks the uri pending, so a repeated request returns true at the top of this method
            // instead of starting a second download.
            trackDownload(uri);
            return true;
        }
        return false;
    }

    /**
     * Ignores a null or empty name and a name already loading. The loader runs as a separate
     * service and replies by broadcast, which AudioCacheLoaderReceiver handles.
     */
    final void loadFile(String audioFileName) {
        if (audioFileName == null || audioFileName.length() <= 0
            || audioFileName.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.elnobex.best.rock.extra.FILENAME", audioFileName);
        loadingFile = audioFileName;
        startService(intent);
        // A load that was queued behind a save is dropped once the same file starts loading
        // directly.
        if (audioFileName.equals(queuedFile))
            queuedFile = "";
    }

    /**
     * Used both for deletes reported by the map's callback and for those done by delete().
     */
    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.best.rock.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.best.rock.extra.FROM_URI", uri);
        intent.putExtra("com.elnobex.best.rock.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the item's downloaded flag in the active map; its status is left as it is.
     */
    public final void setFlag(String uri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, value);
        }
    }

    final void broadcastErrorFor(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.best.rock.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.best.rock.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elnobex.best.rock.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns false when nothing is downloaded for the uri. Returns true when the delete was
     * started or done, or when the item has no path, in which case the map is left unchanged.
     * FileDeleteTask removes the file asynchronously, so the map changes only when its result
     * arrives.
     */
    public final boolean delete(final String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return false;
        if (!cacheMap.isDownloaded(uri))
            return false;
        final String filePath = cacheMap.getPath(uri);
        // Captured so the result updates the map this file belongs to, not whatever map is active
        // when the task finishes.
        final AudioCacheMap map = cacheMap;
        if (filePath == null || filePath.length() <= 0)
            return true;
        // If the file really exists...
        if (new File(filePath).exists()) {
            // ...attempt to delete it...
            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public final void onResult(boolean success) {
                    // ...and if the operation is successful, broadcast messages
                    // and update the cache map, otherwise don't update the map
                    // and signal the error to the user.
                    if (success) {
                        // This uses the map in use when the delete started, which the file
                        // belongs to, even after a switch or after this service is destroyed.
                        map.setDownloaded(uri, false);
                        // READY after a delete means the item is still known but no longer
                        // downloaded.
                        map.setStatus(uri, CacheItem.Status.READY);
                        broadcastDeleted(uri, filePath);
                    } else {
                        broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            })
            .execute(filePath);
        } else {
            // ...otherwise just update the cache map.
            cacheMap.setDownloaded(uri, false);
            cacheMap.setStatus(uri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is active, e.g. after onDestroy.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * contains asks whether the map knows the uri at all; isAvailable below asks whether it is
     * marked downloaded.
     */
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isAvailable(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    public final String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    /**
     * Sent both after a plain load and after a merge, with the name of the file that was loaded.
     */
    final void broadcastLoaded(String audioFileName) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.best.rock.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.best.rock.extra.FILENAME", audioFileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String audioCacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.best.rock.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.best.rock.extra.FILENAME", audioCacheFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service, and clients call the public
     * methods through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up what every other method depends on: the broadcast manager, the notification channel,
     * the active map with its status listener, and the four receivers for the helper services'
     * results. The save and load names are reset together with their receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O. The channel id matches the one the builder
        // uses. Low importance with no lights, vibration, badge or lock-screen display keeps the
        // download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already made a map; this replaces a null map or the shared EMPTY
        // instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this, status changes on the initial map would neither stamp lastActivityTime nor
        // broadcast STATUS_CHANGE.
        cacheMap.statusListener = itemListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnobex.best.rock.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elnobex.best.rock.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elnobex.best.rock.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elnobex.best.rock.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elnobex.best.rock.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnobex.best.rock.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elnobex.best.rock.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elnobex.best.rock.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnobex.best.rock.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elnobex.best.rock.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elnobex.best.rock.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elnobex.best.rock.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnobex.best.rock.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elnobex.best.rock.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elnobex.best.rock.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no helper result can reach the service while it tears
     * down. The final save runs after that, so its SAVED reply is not received here. Listeners are
     * detached before the map is dropped, because the map may stay in the static registry and
     * would otherwise keep calling into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfNeeded();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action; START, SET_ITEM and unknown actions do nothing. START_NOT_STICKY
     * means the system does not restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elnobex.best.rock.AudioCache.action.START")) {
            // Nothing to do.
        }
        else if (action.equals("com.elnobex.best.rock.AudioCache.action.SAVE_CACHE")) {
            String audioFileName = intent.getStringExtra("com.elnobex.best.rock.extra.FILENAME");
            // If no audioFileName was passed along, use currentFile
            if ((audioFileName == null || audioFileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                audioFileName = currentFile;
            }
            // With ONLY_IF_CHANGED the save happens only when needsSave is true; without it the
            // save is forced. An empty name with no currentFile reaches saveFile, which ignores
            // it.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elnobex.best.rock.extra.ONLY_IF_CHANGED", false);
            // Also check if the cache has changed since we last saved it
            if (!onlyIfChanged || needsSave()) {
                save(audioFileName);
            }
        }
        else if (action.equals("com.elnobex.best.rock.AudioCache.action.LOAD_CACHE")) {
            String audioFileName = intent.getStringExtra("com.elnobex.best.rock.extra.FILENAME");
            if ((audioFileName == null || audioFileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                audioFileName = currentFile;
            }
            // As with saving, an empty name falls back to currentFile, and loadFile ignores the
            // request if both are empty.
            loadFile(audioFileName);
        }
        else if (action.equals("com.elnobex.best.rock.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if (action.equals("com.elnobex.best.rock.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.elnobex.best.rock.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elnobex.best.rock.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elnobex.best.rock.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnobex.best.rock.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here; callers learn the outcome from the broadcasts.
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.elnobex.best.rock.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.elnobex.best.rock.extra.FROM_URI");
            delete(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind instead of onBind when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the loader's replies. A plain LOADED counts only for currentFile. With
     * MERGE_AND_DELETE, the loaded file is folded into the active map instead and then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnobex.best.rock.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.elnobex.best.rock.extra.FILENAME");
                if (audioCacheFile != null && audioCacheFile.length() > 0) {
                    boolean doMerge = intent.getBooleanExtra("com.elnobex.best.rock.extra.MERGE_AND_DELETE", false);
                    if (doMerge) {
                        // A file is never merged into itself.
                        if (audioCacheFile != null && audioCacheFile.length() > 0
                                && !audioCacheFile.equals(currentFile)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(audioCacheFile);
                            if (cacheMap != null) {
                                cacheMap.deleteCallback = mapListener;
                                cacheMap.statusListener = itemListener;
                                // merge is called on the loaded map with the active map as
                                // argument, so the combined result lives in the loaded map object.
                                if (cacheMap != AudioCacheService.this.cacheMap
                                        && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                // The loaded map becomes the active one but is registered under
                                // currentFile, so later saves write it under that name.
                                AudioCacheService.this.cacheMap = cacheMap;
                                // Ensure the new cache map is used in future saves
                                AudioCacheService.registerCacheMap(currentFile, AudioCacheService.this.cacheMap);
                                // The merged file is no longer needed; delete it.
                                File dataFile = getFileStreamPath(audioCacheFile);
                                final String filePath = dataFile.getAbsolutePath();
                                if (dataFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    })
                                    .execute(filePath);
                                }
                                // Flag the merged file as not found from now on
                                markNotFound(AudioCacheService.this, audioCacheFile);
                                // The merged map is no longer registered under its own file.
								if (audioCacheFile != null && audioCacheFile.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(audioCacheFile);
								}
                                // Counts as a change, so the merged map is saved at the next
                                // check.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(audioCacheFile);
                            }
                        }
                    }
                    else {
                        if (audioCacheFile.equals(currentFile)) {
                            // switchCache picks up whatever map is now registered under this name.
                            // If none is registered, it registers a new one and starts another
                            // load.
                            switchCache(audioCacheFile, true);
                            if (audioCacheFile.equals(queuedFile))
                                queuedFile = "";
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFile);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.elnobex.best.rock.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.elnobex.best.rock.extra.FILENAME");
                // Only the load currently in progress is reported; replies for other names are
                // ignored.
                if (audioCacheFile != null && audioCacheFile.equals(loadingFile)) {
                    broadcastCancelled(audioCacheFile);
                    loadingFile = "";
                }
            } else if ("com.elnobex.best.rock.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // When merging, remember the file as not found; otherwise report an
                // error for the file being loaded.
                String audioCacheFile = intent.getStringExtra("com.elnobex.best.rock.extra.FILENAME");
                boolean doMerge = intent.getBooleanExtra("com.elnobex.best.rock.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged. No error is broadcast, and loadingFile
                // is kept.
                if (doMerge) {
                    markNotFound(AudioCacheService.this, audioCacheFile);
                } else {
                    if (audioCacheFile != null && audioCacheFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.elnobex.best.rock.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.elnobex.best.rock.extra.FILENAME");
                boolean doMerge = intent.getBooleanExtra("com.elnobex.best.rock.extra.MERGE_AND_DELETE", false);
                // Errors while merging are not reported.
                if (!doMerge && audioCacheFile != null && audioCacheFile.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Each saver reply is matched against savingFile, so replies for other names are ignored. Any
     * matching reply frees the save slot and starts a load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnobex.best.rock.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.elnobex.best.rock.extra.FILENAME");
                if (audioCacheFile != null && audioCacheFile.equals(savingFile)) {
                    // Only a successful save advances lastSaveTime, so after CANCELLED or ERROR
                    // needsSave stays true.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elnobex.best.rock.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elnobex.best.rock.extra.FILENAME", audioCacheFile);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // If there's a queued load, start it now
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.elnobex.best.rock.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.elnobex.best.rock.extra.FILENAME");
                if (audioCacheFile != null && audioCacheFile.equals(savingFile)) {
                    broadcastCancelled(audioCacheFile);
                    savingFile = "";
                    // If there's a queued load, start it now
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.elnobex.best.rock.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheFile = intent.getStringExtra("com.elnobex.best.rock.extra.FILENAME");
                if (audioCacheFile != null && audioCacheFile.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // If there's a queued load, start it now
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies downloader results to the active map. A result counts when its cache file name
     * equals currentFile or when the active map already knows the uri. Downloads started for an
     * earlier map can therefore still update entries the active map shares.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // IMPORTANT: u is the uri/key!
            String audioFilename = intent.getStringExtra("com.elnobex.best.rock.extra.AUDIO_CACHE_FILENAME");
            // False when the downloader sent no cache file name.
            boolean isCurrentFilename = audioFilename != null && audioFilename.equals(currentFile);
            if ("com.elnobex.best.rock.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String u = intent.getStringExtra("com.elnobex.best.rock.extra.FROM_URI");
                if (u != null && u.length() > 0
                        && (isCurrentFilename || cacheMap.contains(u))) {
                    String filePath = intent.getStringExtra("com.elnobex.best.rock.extra.TO_PATH");
						cacheMap.setStatus(u, CacheItem.Status.DOWNLOADING);
						// Marks the uri pending even if the download was started elsewhere, so
						// startDownload will not start it again. This does not count it in
						// activeDownloads.
						trackDownload(u);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.elnobex.best.rock.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.elnobex.best.rock.extra.FROM_URI", u);
						downloadingIntent.putExtra("com.elnobex.best.rock.extra.TO_PATH", filePath);
						broadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.elnobex.best.rock.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String u = intent.getStringExtra("com.elnobex.best.rock.extra.FROM_URI");
                if (u != null && u.length() > 0) {
                    if (isCurrentFilename || cacheMap.contains(u)) {
                        String filePath = intent.getStringExtra("com.elnobex.best.rock.extra.TO_PATH");
                        boolean autoplay = intent.getBooleanExtra("com.elnobex.best.rock.extra.AUTOPLAY", false);
                        cacheMap.setDownloaded(u, true);
                        cacheMap.setStatus(u, CacheItem.Status.DOWNLOADED);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnobex.best.rock.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // Autoplay fires after the map is updated, so its target sees
                                    // the item as downloaded. A cancelled PendingIntent is
                                    // ignored.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Computed before the uri is removed from pendingDownloads below, since
                        // isPending would be false afterward. Only downloads for currentFile or
                        // still pending count down activeDownloads.
                        boolean markFinished = isCurrentFilename || isPending(u);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(u);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(u, filePath);
                        if (markFinished) {
                            activeDownloads--;
                            // Clamped at 0, so results for downloads never counted here cannot
                            // drive the counter negative. Once downloads are done, the save check
                            // runs and the notification is removed along with the foreground
                            // state.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the active map took the result above, so the owning file
                    // is updated too. The updater gets all the downloader's extras plus KEY and
                    // PATH, and replies through AudioCacheUpdaterReceiver.
                    if (!isCurrentFilename) {
                        // The download belongs to another cache file; let the updater record it there.
                        String filePath = intent.getStringExtra("com.elnobex.best.rock.extra.TO_PATH");
                        if (audioFilename != null && audioFilename.length() > 0
                                && u != null && u.length() > 0
                                && filePath != null && filePath.length() > 0) {
                            Intent downloadIntent = new Intent("com.elnobex.best.rock.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            downloadIntent.putExtras(intent.getExtras());
                            downloadIntent.putExtra("com.elnobex.best.rock.extra.AUDIO_CACHE_FILENAME", audioFilename);
                            downloadIntent.putExtra("com.elnobex.best.rock.extra.KEY", u);
                            downloadIntent.putExtra("com.elnobex.best.rock.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }
                    }
                }
            } else if ("com.elnobex.best.rock.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String u = intent.getStringExtra("com.elnobex.best.rock.extra.FROM_URI");
                if (u != null && u.length() > 0
                        && (isCurrentFilename || cacheMap.contains(u))) {
                    long progress = intent.getLongExtra("com.elnobex.best.rock.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.elnobex.best.rock.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.elnobex.best.rock.extra.TO_PATH");
                    String baseName = "";
                    if (filePath != null) {
                        baseName = filePath;
                        // Takes the part after the last '/', or after the last '\' if there is no
                        // '/'. Example: "/files/cache/song.mp3" gives "song.mp3". A path with no
                        // separator stays whole, and a null path leaves the text empty.
                        int sp = baseName.lastIndexOf('/');
                        if (sp < 0)
                            sp = baseName.lastIndexOf('\\');
                        if (sp >= 0)
                            baseName = baseName.substring(sp + 1);
                    }
                    // Posts a notification with the current download's name
					Notification notification = getNotificationBuilder()
					    .setContentText(baseName)
						.setProgress((int) total, (int) progress, false)
						.build();
					// Posting under the same id as startForeground replaces the foreground
					// notification instead of adding another one.
					notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.elnobex.best.rock.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String u = intent.getStringExtra("com.elnobex.best.rock.extra.FROM_URI");
                if (u != null && u.length() > 0
                        && (isCurrentFilename || cacheMap.contains(u))) {
                    // The status is set for any matching result. The counter and the pending set
                    // change only for currentFile or pending downloads.
                    cacheMap.setStatus(u, CacheItem.Status.CANCELLED);
                    if (isCurrentFilename || isPending(u)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(u);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfNeeded();
							stopForeground(true);
						}
                    }
                }
            } else if ("com.elnobex.best.rock.FileDownloader.broadcast.ERROR".equals(action)) {
                String u = intent.getStringExtra("com.elnobex.best.rock.extra.FROM_URI");
                if (u != null && u.length() > 0
                        && (isCurrentFilename || cacheMap.contains(u))) {
                    // When present, the downloader's message is sent in the FILE extra of the
                    // ERROR broadcast; otherwise broadcastError sends one with an empty FILE.
                    cacheMap.setStatus(u, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.elnobex.best.rock.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elnobex.best.rock.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elnobex.best.rock.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFilename || isPending(u)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(u);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfNeeded();
							stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded in another cache file. These replies
     * are matched only through pendingDownloads, not through the active map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnobex.best.rock.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String u = intent.getStringExtra("com.elnobex.best.rock.extra.KEY");
                if (u != null && u.length() > 0) {
                    String filePath = intent.getStringExtra("com.elnobex.best.rock.extra.PATH");
                    boolean autoplay =
                            intent.getBooleanExtra("com.elnobex.best.rock.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnobex.best.rock.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {

                            }
                        }
                    }
                    // Captured before the removal below, as in the downloader receiver. A SAVED
                    // reply for a uri that is not pending still broadcasts DOWNLOADED and may
                    // start autoplay, but leaves the counter alone.
                    boolean markFinished = isPending(u);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(u);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(u, filePath);
                    if (markFinished) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elnobex.best.rock.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String u = intent.getStringExtra("com.elnobex.best.rock.extra.KEY");
                if (u != null && u.length() > 0
                        && isPending(u)) {
                    // isPending above proved that pendingDownloads is non-null, so no null check
                    // is needed here.
                    pendingDownloads.remove(u);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            } else if ("com.elnobex.best.rock.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String u = intent.getStringExtra("com.elnobex.best.rock.extra.KEY");
                if (u != null && u.length() > 0
                        && isPending(u)) {
                    pendingDownloads.remove(u);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
