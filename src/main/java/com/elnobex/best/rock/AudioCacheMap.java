/*
 * Keeps one record per uri (status, progress, downloaded flag and file name) in insertion order,
 * and turns the records to and from a binary file in app-private storage. Setters create a record
 * on first use through itemFor, while reads of an unknown uri give an empty item, false or an
 * empty path. merge joins another map's records into this one, preferring downloaded ones, and
 * deletes the other map's copy of a file both have downloaded. setStatus and merge call their
 * listener or callback only after the monitor is released.
 */
package com.elnobex.best.rock;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by uri, and the file form that AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater share. Its methods lock the map, since the downloader's broadcasts and the
 * bound calls meet here; listeners are told after the lock is released.
 */
public class AudioCacheMap {
    /**
     * Told of each file that merge deletes, with the result of File.delete.
     */
    interface FileDeleteCallback {
        void onFileDeleted(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * First int of every cache file written here; read throws IOException when the first int
     * differs.
     */
    private static final int MARKER = 0x41434d31;

    /**
     * Volatile so that a listener set on one thread is seen by the thread that fires it without
     * taking the lock.
     */
    volatile CacheListener.StatusListener statusListener;
    volatile FileDeleteCallback deleteCallback;
    /**
     * Insertion order makes write store the records in the order they were first added, and read
     * keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Callers hold the monitor; an unknown uri gets a new READY record, so every setter also adds
     * its uri.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // For an unknown uri the new item is not stored, so changes made to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            itemFor(uri).status = status;
        }
        // Read into a local and called outside the lock, so the listener runs without the map's
        // monitor held.
        CacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.setStatus(uri, status);
        }
    }

    synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.elnobex.best.rock/audio").getAbsolutePath();
    }

    /**
     * A name not yet taken in the cache folder, keeping the extension of the uri's last segment.
     */
    String createFileName(String uri) {
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        // Base is the uri's hash in hex, so one uri always yields the same base; a name already
        // taken on disk becomes base_1, base_2 and so on until one is free.
        String base = Integer.toHexString(uri.hashCode());
        String name = base + extension;
        for (int n = 1; new File(getDirectory(), name).exists(); n++) {
            name = base + "_" + n + extension;
        }
        return name;
    }

    synchronized void setFileName(String uri, String fileName) {
        itemFor(uri).fileName = fileName;
    }

    synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // An item with no file name yet gives an empty string rather than the folder path.
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * Takes in the other map's items. Where both hold the uri downloaded to two files, this
     * map's file is kept and the other one deleted.
     */
    void merge(AudioCacheMap other) {
        Map<String, String> toDelete = new LinkedHashMap<>();
        synchronized (this) {
            synchronized (other) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem mine = items.get(entry.getKey());
                    CacheItem theirs = entry.getValue();
                    // A uri missing here, or not downloaded here but downloaded there, takes the
                    // other map's CacheItem object itself, which both maps then hold.
                    if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                        items.put(entry.getKey(), theirs);
                    } else if (mine.downloaded && theirs.downloaded
                            && !mine.fileName.equals(theirs.fileName)) {
                        // Both downloaded to different files: this map's record stays, and the
                        // other file's path, built in this map's folder, is queued for deletion.
                        toDelete.put(entry.getKey(), new File(getDirectory(), theirs.fileName).getAbsolutePath());
                    }
                }
            }
        }
        // Deletion and callbacks run after both monitors are released.
        for (Map.Entry<String, String> entry : toDelete.entrySet()) {
            boolean success = new File(entry.getValue()).delete();
            FileDeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onFileDeleted(entry.getKey(), entry.getValue(), success);
            }
        }
    }

    /**
     * Writes the items to a file of the app's private storage.
     */
    synchronized void writeFile(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            write(out);
        }
    }

    private void write(DataOutputStream out) throws IOException {
        // Layout per file: marker, count, then for each item its uri, status name, progress,
        // downloaded flag and file name; read must follow the same order.
        out.writeInt(MARKER);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Status is stored by enum name, so a renamed constant makes an older file fail in
            // read with an IOException.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
        }
    }

    /**
     * Adds the items of a file that writeFile made. A missing file throws FileNotFoundException,
     * other content an IOException.
     */
    void readFile(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            read(in);
        }
    }

    private void read(DataInputStream in) throws IOException {
        if (in.readInt() != MARKER) {
            throw new IOException("Not an audio cache file");
        }
        // Records are gathered apart first, so a file that fails halfway adds nothing; a uri
        // already present is replaced by the file's record.
        Map<String, CacheItem> read = new LinkedHashMap<>();
        // A count of zero or less reads no items.
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException ex) {
                throw new IOException(ex);
            }
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            read.put(uri, item);
        }
        synchronized (this) {
            items.putAll(read);
        }
    }
}
