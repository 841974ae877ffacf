package com.elnobex.best.rock;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a downloaded track's file. Reading a file that can't be read throws a
 * RuntimeException.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;

    TrackInfo(MediaMetadataRetriever retriever, String path) {
        retriever.setDataSource(path);
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    }
}
