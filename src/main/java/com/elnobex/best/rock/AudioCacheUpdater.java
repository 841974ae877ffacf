package com.elnobex.best.rock;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the one in use: KEY is marked downloaded to PATH
 * in the map registered under AUDIO_CACHE_FILENAME, else in that file's map, else in a new map,
 * and the file is written. SAVED or ERROR carries the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.elnobex.best.rock.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.elnobex.best.rock.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elnobex.best.rock.extra.KEY");
        String path = intent.getStringExtra("com.elnobex.best.rock.extra.PATH");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(null);
            try {
                cacheMap.readFile(this, filename);
            } catch (FileNotFoundException ex) {
                // A new cache file is written below.
            } catch (IOException ex) {
                cacheMap = null;
            }
        }
        if (cacheMap != null) {
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
        }
        Intent answer = new Intent();
        answer.putExtras(intent);
        save(cacheMap, filename, answer, "com.elnobex.best.rock.AudioCacheUpdater.broadcast.");
    }
}
