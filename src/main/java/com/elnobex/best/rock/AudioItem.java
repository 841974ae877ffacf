package com.elnobex.best.rock;

/**
 * One track of a playlist: its link, name, description and track type (m3u and pls links are
 * playlists of their own).
 */
public class AudioItem {
    public final String file;
    public final String name;
    public final String description;
    public final String type;

    AudioItem(String file, String name, String description, String type) {
        this.file = file;
        this.name = name;
        this.description = description;
        this.type = type;
    }
}
