package com.elnobex.best.rock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into the map registered under that name, or into a new map that
 * it registers, and broadcasts LOADED; FILE_NOT_FOUND when the file is missing or flagged not
 * found; ERROR when it can't be read. Each answer carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnobex.best.rock.extra.FILENAME");
        String result = "LOADED";
        if (AudioCacheService.isNotFound(this, filename)) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
            }
            try {
                cacheMap.readFile(this, filename);
                AudioCacheService.registerCacheMap(filename, cacheMap);
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.elnobex.best.rock.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.elnobex.best.rock.extra.FILENAME", filename);
        answer.putExtra("com.elnobex.best.rock.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elnobex.best.rock.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
