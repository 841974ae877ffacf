package com.elnobex.best.rock;

import java.util.ArrayList;
import java.util.List;

/**
 * The links that TrackResolver found for one track, in order.
 */
public class PlaylistResult {
    public final List<String> links = new ArrayList<>();
}
