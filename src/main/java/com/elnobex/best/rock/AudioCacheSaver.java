package com.elnobex.best.rock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, in the foreground, and broadcasts
 * SAVED, or ERROR when no map is registered or writing fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnobex.best.rock.extra.FILENAME");
        Intent answer = new Intent();
        answer.putExtra("com.elnobex.best.rock.extra.FILENAME", filename);
        save(AudioCacheService.getCacheMap(filename), filename, answer,
                "com.elnobex.best.rock.AudioCacheSaver.broadcast.");
    }

    /**
     * Writes the map in the foreground and sends answer as SAVED or ERROR under the prefix.
     */
    final void save(AudioCacheMap cacheMap, String filename, Intent answer, String prefix) {
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
        boolean saved = false;
        if (cacheMap != null) {
            try {
                cacheMap.writeFile(this, filename);
                saved = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        answer.setAction(prefix + (saved ? "SAVED" : "ERROR"));
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        stopForeground(true);
    }
}
