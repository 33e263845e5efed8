/*
 * Marks one URI as downloaded in a named cache map and saves that map, on a worker thread under
 * the shared foreground notification. It uses the map registered under the name if there is one,
 * otherwise the saved file, otherwise a fresh map with the default size. Any other action only
 * gets ERROR. The reply's action is PREFIX plus SAVED or ERROR, and it carries back every extra of
 * the request.
 */
package com.cydevia.laguharrisj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in another cache file's map that KEY is downloaded at PATH, and saves
 * that file. The download's extras (AUTOPLAY, AUTOPLAY_INTENT) are passed back with the result.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.cydevia.laguharrisj.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        if ("com.cydevia.laguharrisj.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(name);
                // A map that is not registered is read from disk and not registered afterwards, so
                // only the saved file holds the change. A missing file starts an empty map, so the
                // first download is still recorded.
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, name);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // The status is set last, so a listener on a registered map sees the file and
                // pinned flag already in place when it is told DOWNLOADED.
                map.setFilePath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, name);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                // result stays ERROR
            }
        }
        stopForeground(true);
        Intent done = new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the request's extras, so the receiver gets the file name, key, path and
        // autoplay extras back.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
