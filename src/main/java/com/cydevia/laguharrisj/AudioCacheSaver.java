/*
 * Saves a registered cache map to private storage on a worker thread while showing a foreground
 * notification. It then broadcasts PREFIX plus SAVED or ERROR with the file name. A name with no
 * registered map gives ERROR, as does a failed write. AudioCacheUpdater uses the static
 * startForeground too.
 */
package com.cydevia.laguharrisj;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app's
 * private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.cydevia.laguharrisj.AudioCacheSaver.broadcast.";
    private static final String FILENAME = "com.cydevia.laguharrisj.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the cache's writers go to the foreground while they
     * work, on AudioCacheService's channel.
     */
    static void startForeground(Service service) {
        // NOTIFICATION_ID 2 is the same in both services that call this, so one service's
        // notification replaces the other's.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Done first for each request, since a service started with startForegroundService must
        // enter the foreground promptly.
        startForeground(this);
        String name = intent.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(this, name);
                result = "SAVED";
            }
        } catch (IOException e) {
            // result stays ERROR
        }
        // true also removes the notification. This runs on both outcomes, before the result goes
        // out.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME, name));
    }
}
