/*
 * Loads one saved cache map on a worker thread and reports the outcome by local broadcast. The
 * request names the file. The reply's action is PREFIX plus LOADED, FILE_NOT_FOUND or ERROR, and
 * it carries the same file name and the MERGE_AND_DELETE flag, which is false when the request
 * lacked it.
 */
package com.cydevia.laguharrisj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME and registers it under that name
 * (AudioCacheService.putCacheMap); MERGE_AND_DELETE is passed back with the result.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.cydevia.laguharrisj.AudioCacheLoader.broadcast.";
    private static final String FILENAME = "com.cydevia.laguharrisj.extra.FILENAME";
    private static final String MERGE_AND_DELETE = "com.cydevia.laguharrisj.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(FILENAME);
        String result;
        try {
            // The map is registered only when reading succeeds. A missing file is reported apart
            // from one that fails to read or parse.
            AudioCacheService.putCacheMap(name, AudioCacheMap.read(this, name));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // Sent in every case, so a receiver waiting on this file always hears back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME, name)
                .putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false)));
    }
}
