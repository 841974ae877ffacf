/*
 * Runs each request intent on the IntentService worker thread: a present target without OVERWRITE
 * skips the fetch, and otherwise it opens an HTTP connection, checks the status and content type,
 * and streams the body into the target file. Each outcome goes out as a local broadcast built by
 * answer. Because answer copies every request extra into it, a receiver can tell which request it
 * is hearing about. While reading, progress is sent at most once per interval of uptime. On a
 * completed fetch, one last progress broadcast comes just before DOWNLOADED.
 */
package com.elnobex.best.rock;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Every broadcast carries the request's extras:
 * DOWNLOADING at the start, PROGRESS as bytes arrive, DOWNLOADED when the file is complete,
 * ERROR with ERROR_MESSAGE otherwise, leaving no partial file.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every answer's action; answer appends DOWNLOADING, PROGRESS, DOWNLOADED or ERROR
     * to it.
     */
    private static final String BROADCAST = "com.elnobex.best.rock.FileDownloader.broadcast.";
    /**
     * Minimum uptime between progress broadcasts. lastProgress starts at 0, so the first chunk
     * read is normally reported at once.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may hand over a null intent when the service is restarted; such an intent
        // carries no request.
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.elnobex.best.rock.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.elnobex.best.rock.extra.TO_PATH"));
        // Without OVERWRITE, an existing file counts as already fetched. DOWNLOADED is then sent
        // with no DOWNLOADING before it and no network use.
        if (!intent.getBooleanExtra("com.elnobex.best.rock.extra.OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            // A FROM_URI that is not a valid URL throws MalformedURLException, which is an
            // IOException, so it ends as an ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.elnobex.best.rock.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any final status other than 200 is reported as an
            // error, and nothing is written.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(
                    "com.elnobex.best.rock.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type is lowercased before the lookup, so "Text/HTML;
            // charset=utf-8" matches an entry "text/html". Entries in the list must therefore be
            // lowercase.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Refused type " + type);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long received = 0;
            long lastProgress = 0;
            // The output file is opened only after the status and type checks, so a refused
            // response never creates or truncates the file.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = SystemClock.uptimeMillis();
                        broadcastProgress(intent, received, total);
                    }
                }
            }
            // The throttled loop may have skipped the last chunks, so the final count is sent
            // before DOWNLOADED.
            broadcastProgress(intent, received, total);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException ex) {
            file.delete();
            broadcastError(intent, ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long received, long total) {
        Intent intent = answer(request, "PROGRESS");
        intent.putExtra("com.elnobex.best.rock.extra.PROGRESS_BYTES", received);
        intent.putExtra("com.elnobex.best.rock.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = answer(request, "ERROR");
        intent.putExtra("com.elnobex.best.rock.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, what));
    }

    /**
     * The copied extras let receivers match an answer to its request. CATEGORY_DEFAULT must be
     * listed in a receiver's filter, or the answer is not delivered to it.
     */
    private static Intent answer(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
