package com.elnobex.best.rock;

/**
 * Told when a track's info has been read.
 */
interface TrackInfoListener {
    void onInfoLoaded(TrackInfo info);
}
