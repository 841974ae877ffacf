/*
 * Holds a playlist's metadata and its ordered tracks, with two ways to produce one: PlaylistFile
 * reads and writes a binary form kept in app-private storage, and PlaylistExpander assembles one
 * from parallel arrays. Each nested type keeps a volatile state that another thread may set to
 * CANCELLED. Both poll that state between tracks, so a long read or build can stop early. The
 * package constructor then copies a loaded file's fields and tracks into a new playlist.
 */
package com.elnobex.best.rock;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, in order. It is read from a PlaylistFile or built by a
 * PlaylistExpander.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String album;
    public String artist;
    public String genre;
    /**
     * The list object is final, but its contents grow as the file reader or the expander adds
     * tracks in order.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Only the nested types and the file constructor create playlists, so id and title always come
     * from a file or an expander.
     */
    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that a loaded file holds.
     */
    Playlist(PlaylistFile file, Context context, byte flags) {
        // Needs a file whose load got through all the tracks; before that, file.playlist is null.
        this(file.playlist.id, file.playlist.title);
        description = file.playlist.description;
        album = file.playlist.album;
        artist = file.playlist.artist;
        genre = file.playlist.genre;
        // Copies the track references into this playlist's own list, so later changes to either
        // list leave the other alone.
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * The file form of a playlist in the app's private files: a marker, the time it was written,
     * the playlist's fields and every track.
     */
    public static class PlaylistFile {
        public enum FileState { NEW, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Written first and checked first on load; a file whose first int differs is not parsed.
         */
        private static final int MARKER = 0x504c5346;

        /**
         * Volatile, so a CANCELLED set on another thread is seen by the loading thread between
         * tracks.
         */
        volatile FileState state = FileState.NEW;
        /**
         * Milliseconds since the epoch, stamped when the file form is made from a playlist or read
         * back from the file.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            // write stores this stamp, not the time of writing.
            this.timestamp = System.currentTimeMillis();
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException. Content without the marker leaves the
         * state FAILED, and a state set to CANCELLED stops the read.
         */
        void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                // An empty file or one shorter than four bytes ends as FAILED here instead of
                // throwing EOFException from readInt.
                if (in.available() < 4 || in.readInt() != MARKER) {
                    state = FileState.FAILED;
                    return;
                }
                timestamp = in.readLong();
                // Reads must mirror write's order. Java evaluates arguments left to right, so the
                // first readUTF is the id and the second is the title.
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.description = in.readUTF();
                read.album = in.readUTF();
                read.artist = in.readUTF();
                read.genre = in.readUTF();
                // A count of zero or less reads no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    // Returning here leaves playlist as it was and keeps the CANCELLED state, so a
                    // half-read playlist is never published.
                    if (isCancelled()) {
                        return;
                    }
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = read;
                // Checked again because the cancel can come after the last track: the playlist is
                // then kept, but the state stays CANCELLED.
                if (!isCancelled()) {
                    state = FileState.LOADED;
                }
            }
        }

        /**
         * Neither flushes nor closes out, which is left to the caller. Null fields are written as
         * "", so a reloaded playlist has "" where it had null.
         */
        void write(DataOutputStream out) throws IOException {
            out.writeInt(MARKER);
            out.writeLong(timestamp);
            writeText(out, playlist.id);
            writeText(out, playlist.title);
            writeText(out, playlist.description);
            writeText(out, playlist.album);
            writeText(out, playlist.artist);
            writeText(out, playlist.genre);
            out.writeInt(playlist.tracks.size());
            for (AudioItem item : playlist.tracks) {
                writeText(out, item.file);
                writeText(out, item.name);
                writeText(out, item.description);
                writeText(out, item.type);
            }
        }

        private static void writeText(DataOutputStream out, String text) throws IOException {
            // writeUTF accepts at most 65535 encoded bytes; longer text throws
            // UTFDataFormatException.
            out.writeUTF(text == null ? "" : text);
        }
    }

    /**
     * Builds a playlist from four parallel arrays: links, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, EXPANDED, FAILED, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        private final String id;
        private final String title;
        String description;
        String album;
        String artist;
        String genre;
        /**
         * Empty by default, so calling build without withTracks gives a playlist with no tracks.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Keeps the caller's arrays rather than copies, so they must stay unchanged until build
         * finishes.
         */
        PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null when cancelled or when the four arrays differ in length.
         */
        Playlist build() {
            // A cancel before build returns null without leaving the CANCELLED state.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            int count = files.length;
            // For example, three links with two titles fail here before any track is made. A null
            // array passed to withTracks throws NullPointerException at files.length.
            if (titles.length != count || descriptions.length != count || types.length != count) {
                state = ExpanderState.FAILED;
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            for (int i = 0; i < count; i++) {
                // A cancel between tracks drops the partial playlist and leaves the state
                // CANCELLED.
                if (isCancelled()) {
                    return null;
                }
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            state = ExpanderState.EXPANDED;
            return playlist;
        }
    }
}
