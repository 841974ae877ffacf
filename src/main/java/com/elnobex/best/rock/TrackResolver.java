/*
 * Runs one AudioItem as an AsyncTask. doInBackground picks by the item's type whether to fetch a
 * playlist: pls lines count only through their FileN= entries, and m3u lines count when non-blank
 * and not comments. When it gives up, it stores a code in a field and returns null. onPostExecute
 * then runs on the main thread, uses that code to pick the message text, and passes the result on
 * to the callback.
 */
package com.elnobex.best.rock;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a track into the links to play, off the main thread. An m3u or pls track is fetched
 * and its entries read; any other track's link is its one entry. Errors are told with code -1
 * (the link can't be read) or -3 (the playlist has no entries), then a null result.
 */
public class TrackResolver extends AsyncTask<AudioItem, Void, PlaylistResult> {
    /**
     * On failure, onErrorText comes first and then onItemResolved(null). On success, only
     * onItemResolved is called.
     */
    interface Callback {
        void onItemResolved(PlaylistResult result);

        void onErrorText(String errorText, int errorCode);
    }

    /**
     * Case-insensitive and applied to trimmed lines; "file2= stream " yields "stream" once the
     * group is trimmed. Other pls keys, such as TitleN, are ignored.
     */
    private static final Pattern PLS_ENTRY = Pattern.compile("(?i)^File\\d+=(.+)$");

    private final Context context;
    private final Callback callback;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask makes the background
     * result and its writes visible to the main thread.
     */
    private int errorCode;

    TrackResolver(Context context, Callback callback) {
        // The application context keeps the task from holding an activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected PlaylistResult doInBackground(AudioItem... items) {
        AudioItem item = items[0];
        PlaylistResult result = new PlaylistResult();
        // A null type equals neither name, so the item's file is passed through as the single
        // link.
        boolean pls = "pls".equalsIgnoreCase(item.type);
        if (!pls && !"m3u".equalsIgnoreCase(item.type)) {
            result.links.add(item.file);
            return result;
        }
        try {
            // No status check is made here: an error status makes getInputStream throw
            // IOException, which becomes code -1.
            HttpURLConnection connection = (HttpURLConnection) new URL(item.file).openConnection();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    Matcher entry = PLS_ENTRY.matcher(line);
                    if (pls && entry.matches()) {
                        result.links.add(entry.group(1).trim());
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        result.links.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException ex) {
            errorCode = -1;
            return null;
        }
        // A fetched playlist holding only blank or comment lines ends here with code -3.
        if (result.links.isEmpty()) {
            errorCode = -3;
            return null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (result == null) {
            callback.onErrorText(context.getString(
                    errorCode == -3 ? R.string.playlist_is_empty : R.string.unable_to_read_link), errorCode);
        }
        callback.onItemResolved(result);
    }
}
