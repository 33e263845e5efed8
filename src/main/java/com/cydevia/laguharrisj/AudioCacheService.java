/*
 * Keeps one active AudioCacheMap of downloaded audio and drives the services that fill and store
 * it: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write cache
 * files by name, and AudioCacheUpdater records downloads that belong to a cache file that is no
 * longer current. Requests arrive as start commands or AudioCacheManager calls. Results come back
 * as local broadcasts, which update the map and are re-sent under AudioCache actions.
 * activeDownloads and pendingUrls together decide when the foreground notification ends and the
 * map is saved. loadingFileName and savingFileName stop a second load or save of the same name
 * from starting, and the time fields decide whether a save is needed at all.
 */
package com.cydevia.laguharrisj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Every AudioCacheMap this class creates gets this value as its first constructor argument.
     * getDefaultCacheSize exposes it to the rest of the package.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Stamped with the current time on every status change from the map and after each load or
     * merge is applied. needsSave compares it with lastSaveTime.
     */
    private long lastLoadTime;
    /**
     * Set only when a save of savingFileName succeeds, and then to saveStartTime. It starts at 0,
     * so the first status change already makes needsSave true.
     */
    private long lastSaveTime;
    /**
     * Set by startSaver at the moment a save is launched, so the SAVED result can tell which
     * changes the written file covers.
     */
    private long saveStartTime;

    /**
     * URLs whose end this service still counts against activeDownloads. addPending creates the set
     * lazily, and each removal sets it back to null when it empties, so null means none.
     */
    private Set<String> pendingUrls;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Raised once by each download call that gets past the pending check, and lowered when a
     * tracked download ends or when download starts nothing. Every decrement clamps at zero, and
     * reaching zero saves the map if it changed and removes the foreground notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts a download, then posts or updates the foreground notification under the fixed ID.
     * PROGRESS broadcasts later reuse that ID, so they change this same notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Builds the builder once and reuses it. Values set by one caller carry into the next build
     * unless they are overwritten: download resets the content text to "" but not the progress, so
     * an earlier progress bar stays on.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // This channel ID must match the channel created in onCreate, which on Android O and
            // later is needed before the notification can be shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * When non-null, it gets every map status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheManager.CacheStatusListener statusListener;

    /**
     * Static registry of cache maps keyed by cache file name, shared by everything in the process.
     * The saver is started with only a name, after the map has been registered under it.
     * ConcurrentHashMap rejects null keys and values, which is why putCacheMap turns a null map
     * into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty name. A null map removes the entry, so putCacheMap("a", null) drops
     * "a" while putCacheMap("", map) changes nothing. The registry is created on the first valid
     * call.
     */
    static public void putCacheMap(String name, AudioCacheMap cacheMap) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(name, cacheMap);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because every receiver registration below and every listener broadcast goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Done before any download call asks ConnectivityUtils.isAvailable.
        ConnectivityUtils.setContext(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on. This one is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration, so progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map, but it has no status listener. This
        // replaces a missing map or the shared EMPTY one, and the next line attaches
        // statusChangeListener, so changes reach lastLoadTime and the broadcasts.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentMap.statusListener = statusChangeListener;

        // Each receiver is registered at most once per instance. Its filter lists exactly the
        // actions its onReceive compares against, and all of them carry CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguharrisj.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cydevia.laguharrisj.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cydevia.laguharrisj.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cydevia.laguharrisj.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.laguharrisj.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguharrisj.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cydevia.laguharrisj.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.laguharrisj.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            //noinspection ConstantConditions
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A non-empty savingFileName means a save of that name is running. Starting empty
                // lets the first startSaver through.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguharrisj.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cydevia.laguharrisj.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cydevia.laguharrisj.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.laguharrisj.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            //noinspection ConstantConditions
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same rule for loads: startLoader refuses a name equal to loadingFileName until a
                // result clears it.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            //noinspection ConstantConditions
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START, SET_ITEM and unknown actions do nothing beyond
        // keeping the service started.
        final String action = intent.getAction();
        if (action.equals("com.cydevia.laguharrisj.AudioCache.action.START")) {
        } else if (action.equals("com.cydevia.laguharrisj.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.cydevia.laguharrisj.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current cache file name. If both
            // are empty, startSaver ignores the empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save runs only when needsSave holds. For example,
            // lastLoadTime 500 and lastSaveTime 500 skips it, and lastLoadTime 700 saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.cydevia.laguharrisj.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || needsSave()) {
                startSaving(fileName);
            }
        } else if (action.equals("com.cydevia.laguharrisj.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.cydevia.laguharrisj.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Uses the same fallback as SAVE_CACHE. startLoader then skips an empty name, or a
            // name that is already loading.
            startLoader(fileName);
        } else if (action.equals("com.cydevia.laguharrisj.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cydevia.laguharrisj.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false. The PendingIntent extra may be null, and
            // download accepts that.
            download(intent.getStringExtra("com.cydevia.laguharrisj.extra.FROM_URI"),
                    intent.getBooleanExtra("com.cydevia.laguharrisj.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.cydevia.laguharrisj.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.cydevia.laguharrisj.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.cydevia.laguharrisj.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.cydevia.laguharrisj.extra.FROM_URI"));
        } else {
        }

        // The system is not asked to recreate the service after it is killed. Work that was
        // running then is not restarted from here.
        return START_NOT_STICKY;
    }

    /**
     * Name of the cache file the current map belongs to. switchCache sets it. SAVE_CACHE and
     * LOAD_CACHE use it as their default, and download stamps it into each download intent so
     * results can be matched back.
     */
    String currentFileName = "";
    /**
     * When non-empty, the saver receiver starts this load as soon as the running save ends,
     * whatever its outcome, and then clears it. startLoader also clears it when it starts the same
     * name.
     */
    private String pendingLoadFileName = "";
    private String loadingFileName;
    private String savingFileName;
    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * All four stay null until onCreate registers them, and onDestroy unregisters them and nulls
     * them again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;

    @Override
    public void onDestroy() {
        // Receivers go before the final save, so late broadcasts no longer touch a map that is
        // being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveCurrent below, so a save of the same name that is still running
            // cannot block the final save through startSaver's guard.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while currentMap is still set: startSaving passes currentMap, and startSaver
        // skips a null map.
        saveCurrent();

        if (currentMap != null) {
            // The map can outlive the service in the static cacheMaps registry. Detaching both
            // listeners keeps later changes from calling into this destroyed instance.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The map reports the outcome of its own file deletes here. Success becomes a DELETED
     * broadcast, and failure becomes an ERROR broadcast carrying the path in its message.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = (fromUri, path, success) -> {
        if (success) {
            broadcastDeleted(fromUri, path);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created without a status listener; onCreate attaches statusChangeListener to it.
     */
    AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Each status change counts as an unsaved change by stamping lastLoadTime. It is sent as
     * STATUS_CHANGE with the enum name and the URL, and only then forwarded to statusListener.
     */
    private AudioCacheManager.CacheStatusListener statusChangeListener = (url, status) -> {
        lastLoadTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguharrisj.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguharrisj.extra.STATUS", status.name());
        intent.putExtra("com.cydevia.laguharrisj.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);

        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }

    };

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the name. An empty name gives
     * false without reading preferences.
     */
    static boolean isNotFound(Context context, String name) {
        boolean notFound = false;
        if (name.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + name, false);
            }
        }
        return notFound;
    }

    /**
     * Sets the flag that isNotFound reads. apply writes to disk asynchronously, but the value is
     * visible to later reads at once. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Null for a null or empty name, before the registry exists, and for a name that was never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String name) {
        return (name != null && name.length() > 0) ? (cacheMaps == null) ? null : cacheMaps.get(name) : null;
    }

    /**
     * The set keeps one entry per URL, so adding a URL twice leaves one entry. activeDownloads is
     * not changed here.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }

        pendingUrls.add(fromUri);
    }

    /**
     * An already registered map is wired to this service's listeners and becomes current. With
     * loadCache, the old current map is first passed to its merge. An unknown name gets a fresh
     * registered map and a loader. Because currentFileName then equals that name, the loader's
     * LOADED result comes back into switchCache(name, true). An empty name gets an unregistered
     * map and no load.
     */
    void switchCache(String fileName, boolean loadCache) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap != null) {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusChangeListener;

            if (loadCache && currentMap != null && cacheMap != currentMap) {
                cacheMap.merge(currentMap);
            }
            currentMap = cacheMap;
        } else {
            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentMap.statusListener = statusChangeListener;
            putCacheMap(fileName, currentMap);
            startLoader(fileName);
        }
        currentFileName = fileName;
    }

    /**
     * Always saves the current map, under whatever name is given, including a name other than
     * currentFileName.
     */
    final void startSaving(String name) {
        startSaver(name, currentMap);
    }

    /**
     * Skips null, empty and already-loading names. The loader intent carries only the name.
     * Marking the name as loading before startService keeps a second request from launching a
     * duplicate.
     */
    void startLoader(String name) {
        if (name != null && name.length() > 0 && !name.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.cydevia.laguharrisj.extra.FILENAME", name);
            loadingFileName = name;
            startService(intent);

            if (name.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver, because the intent carries only
     * the name. startForegroundService is used so the start is allowed from the background on API
     * 26 and later.
     */
    private void startSaver(String name, AudioCacheMap cacheMap) {
        if (name != null && name.length() > 0 && cacheMap != null && !name.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(name, cacheMap);
            intent.putExtra("com.cydevia.laguharrisj.extra.FILENAME", name);

            savingFileName = name;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that finished after their cache file stopped being current. Only results with a non-empty
     * KEY are handled. A URL that is still pending also lowers activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The first test is null-safe because the literal comes first. The null check guards
            // the other two equals calls.
            if ("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.SAVED".equals(action)
                    || null != action && (
                            action.equals("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.CANCELLED")
                            || action.equals("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.ERROR")
                    )) {
                String fromUri = intent.getStringExtra("com.cydevia.laguharrisj.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path;

                    // Only SAVED carries a path. Cancelled and failed updates use "" and are not
                    // broadcast.
                    if ("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                        path = intent.getStringExtra("com.cydevia.laguharrisj.extra.PATH");

                        // The autoplay PendingIntent fires only when AUTOPLAY is true and the
                        // intent is present. If it was cancelled, it is skipped silently.
                        if (intent.getBooleanExtra("com.cydevia.laguharrisj.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.cydevia.laguharrisj.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                    } else {
                        path = "";
                    }

                     // Pending and non-pending results get the same DOWNLOADED broadcast. Only
                     // pending ones end a counted download, so activeDownloads is never lowered
                     // twice for one URL.
                     if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if ("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                            broadcastDownloaded(fromUri, path);
                        } else if (action.equals("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.CANCELLED")) {
                        } else if (action.equals("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.ERROR")) {
                        }

                        // For example, with two counted downloads this goes 2 to 1 and nothing
                        // more happens. The next one goes to 0, saves if needed and drops the
                        // foreground state. The clamp keeps extra ends from going negative.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        if ("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                            broadcastDownloaded(fromUri, path);
                        } else if (action.equals("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.CANCELLED")) {
                        } else if (action.equals("com.cydevia.laguharrisj.AudioCacheUpdater.broadcast.ERROR")) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves under currentFileName only if something changed since the last completed save. An
     * empty currentFileName makes startSaver skip it.
     */
    private void saveCurrent() {
        if (needsSave()) {
            startSaving(currentFileName);
        }
    }

    /**
     * Null-safe for both the set and the URL, so it is false after the set has been emptied and
     * reset to null.
     */
    boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Applies loader results. A plain LOADED switches to the loaded map only if it is still the
     * current file. A LOADED with MERGE_AND_DELETE folds another file's map into the current one
     * and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean mergeAndDelete;
            String name;

            String action = intent.getAction();
            if ("com.cydevia.laguharrisj.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                name = intent.getStringExtra("com.cydevia.laguharrisj.extra.FILENAME");
                if (name != null && name.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("com.cydevia.laguharrisj.extra.MERGE_AND_DELETE", false);

                    // Only works when the loaded name differs from the current file and its map is
                    // registered. Otherwise nothing happens, and nothing is broadcast.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (name != null && name.length() > 0 && !name.equals(currentFileName)) {
                            AudioCacheMap cacheMap = getCacheMap(name);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusChangeListener;

                                if (cacheMap != currentMap && currentMap != null) {
                                    // merge is called on the loaded map with the current map as
                                    // its argument. The loaded map then takes over as current and
                                    // is registered under the current file name instead of its
                                    // own.
                                    cacheMap.merge(currentMap);
                                }
                                currentMap = cacheMap;
                                // putCacheMap ignores an empty currentFileName, so in that case
                                // the merged map is current but not registered.
                                putCacheMap(currentFileName, currentMap);
                                File file = getFileStreamPath(name);
                                final String absPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The file deletion runs as a task with a callback that does
                                    // nothing. The name is marked not found and unregistered
                                    // without waiting for it.
                                    new FileDeleteTask(deleted -> {
                                    }).execute(absPath);
                                }
                                // Flags the name so that isNotFound(name) reports it from now on,
                                // which is what the FILE_NOT_FOUND merge result also records.
                                markNotFound(AudioCacheService.this, name);
                                if (name != null && name.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(name);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            lastLoadTime = System.currentTimeMillis();

                            broadcastLoaded(name);
                        }
                    } else {

                        // A load for a name that is no longer current is ignored, and
                        // loadingFileName keeps that name.
                        if (name.equals(currentFileName)) {
                            switchCache(name, true);

                            if (name.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }

                            lastLoadTime = System.currentTimeMillis();

                            broadcastLoaded(name);

                            // Clearing the guard lets a later startLoader for this same name run
                            // again.
                            loadingFileName = "";
                        }

                    }
                }
            } else if ("com.cydevia.laguharrisj.AudioCacheLoader.broadcast.CANCELLED".equals(action)
                    || "com.cydevia.laguharrisj.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)
                    || "com.cydevia.laguharrisj.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                name = intent.getStringExtra("com.cydevia.laguharrisj.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.cydevia.laguharrisj.extra.MERGE_AND_DELETE", false);

                // A cancelled load is reported whether or not it was a merge
                if (mergeAndDelete && !"com.cydevia.laguharrisj.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    // Merge loads that fail or find no file only record the missing file. They
                    // broadcast nothing and leave loadingFileName as it is.
                    if ("com.cydevia.laguharrisj.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        markNotFound(AudioCacheService.this, name);
                    }
                } else if (name != null && name.equals(loadingFileName)) {
                    boolean reported = false;

                    if ("com.cydevia.laguharrisj.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                        broadcastCancelled(name);
                        reported = true;
                    } else if ("com.cydevia.laguharrisj.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        // A missing file and a failure both go out as the same generic ERROR with
                        // an empty FILE extra, so receivers cannot tell them apart.
                        broadcastError();
                        reported = true;
                    } else if ("com.cydevia.laguharrisj.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        broadcastError();
                        reported = true;
                    }

                    if (reported) {
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Sent after a load has been applied or a merge finished. FILENAME carries the loaded name,
     * not always currentFileName.
     */
    void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguharrisj.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguharrisj.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves. Only the file name tells them apart.
     */
    void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguharrisj.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguharrisj.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage is the variant that names
     * the item.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguharrisj.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguharrisj.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, with a message and the item it concerns.
     */
    void broadcastErrorMessage(String name, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguharrisj.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguharrisj.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cydevia.laguharrisj.extra.FILE", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * True when anything was loaded or changed after the last completed save. For example,
     * lastLoadTime 1000 and lastSaveTime 900 gives true; the SAVED broadcast of a save started at
     * 1200 makes it false until the next status change.
     */
    private boolean needsSave() {
        return lastLoadTime > lastSaveTime;
    }

    /**
     * Acts only on results for the name in savingFileName, so results for an earlier save name are
     * ignored. Each outcome clears the guard and starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name;

            String action = intent.getAction();
            if ("com.cydevia.laguharrisj.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                name = intent.getStringExtra("com.cydevia.laguharrisj.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    // Changes made while the save ran may be missing from the file, so only
                    // those before its start count as saved.
                    lastSaveTime = saveStartTime;

                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.cydevia.laguharrisj.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.cydevia.laguharrisj.extra.FILENAME", name)
                    );

                    savingFileName = "";

                    // Also runs when startLoader skipped the name because it was already loading;
                    // the next line still clears it.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.cydevia.laguharrisj.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                name = intent.getStringExtra("com.cydevia.laguharrisj.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime alone, so needsSave stays true and the
                    // next saveCurrent tries again.
                    broadcastCancelled(name);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.cydevia.laguharrisj.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                name = intent.getStringExtra("com.cydevia.laguharrisj.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    // A failed save also leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Carries both the source URL and the local path, so receivers can match the item and open the
     * file.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguharrisj.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguharrisj.extra.FROM_URI", fromUri);
        intent.putExtra("com.cydevia.laguharrisj.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the delete task's callback and from the map's delete listener, in both cases only
     * after a successful delete.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguharrisj.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguharrisj.extra.FROM_URI", fromUri);
        intent.putExtra("com.cydevia.laguharrisj.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download finds an existing cached file and starts nothing.
     */
    void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguharrisj.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguharrisj.extra.FROM_URI", fromUri);
        intent.putExtra("com.cydevia.laguharrisj.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies FileDownloader broadcasts. AUDIO_CACHE_FILENAME is the currentFileName that download
     * stamped into the request. isCurrent is true while that cache file is still current. A URL
     * the current map contains is handled even when isCurrent is false.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String name = intent.getStringExtra("com.cydevia.laguharrisj.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = name != null && name.equals(currentFileName);

            if ("com.cydevia.laguharrisj.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydevia.laguharrisj.extra.FROM_URI");
                // Marks the URL as downloading and pending. activeDownloads does not change here,
                // because download already counted this URL.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.contains(fromUri))) {
                    String path = intent.getStringExtra("com.cydevia.laguharrisj.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            // This is a new if rather than else-if, but the action strings differ, so at most one
            // branch runs.
            if ("com.cydevia.laguharrisj.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydevia.laguharrisj.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.cydevia.laguharrisj.extra.TO_PATH");
                        // The entry is marked cached before its status becomes DOWNLOADED, so a
                        // listener reacting to the status already sees it as cached.
                        currentMap.setCached(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.cydevia.laguharrisj.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.cydevia.laguharrisj.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Computed before the URL leaves pendingUrls, because isPending turns
                        // false once it is removed.
                        boolean tracked = isCurrent || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Sent for every matching URL, but only tracked ones lower
                        // activeDownloads.
                        broadcastDownloaded(fromUri, path);

                        if (tracked) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for a cache file that is no longer current goes to
                    // AudioCacheUpdater. It gets all of the downloader's extras plus the cache
                    // name, KEY and PATH. Its result returns through AudioCacheUpdaterReceiver.
                    // All three strings must be non-empty.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.cydevia.laguharrisj.extra.TO_PATH");
                        if (name != null && !name.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updater = new Intent("com.cydevia.laguharrisj.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.cydevia.laguharrisj.extra.AUDIO_CACHE_FILENAME", name);
                            updater.putExtra("com.cydevia.laguharrisj.extra.KEY", fromUri);
                            updater.putExtra("com.cydevia.laguharrisj.extra.PATH", toPath);
                            // Uses startForegroundService, so the updater can start on API 26 and
                            // later even when the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.cydevia.laguharrisj.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydevia.laguharrisj.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.contains(fromUri))) {
                    // Missing extras give 0. The int casts wrap for byte counts above
                    // Integer.MAX_VALUE. A total of 0 shows a progress bar with no maximum.
                    long progress = intent.getLongExtra("com.cydevia.laguharrisj.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.cydevia.laguharrisj.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.cydevia.laguharrisj.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // Show only the file name part of the path
                        int separator = path.lastIndexOf('/');
                        // For example, "cache/x/track.mp3" has its last '/' at index 7, so the
                        // text is "track.mp3". A path with neither separator is shown whole.
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        fileName = separator >= 0 ? path.substring(separator + 1) : path;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Posting under the foreground notification's ID updates that notification in
                    // place rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cydevia.laguharrisj.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydevia.laguharrisj.extra.FROM_URI");
                // A download started for an earlier cache file is not in this map but still ends here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.contains(fromUri) || isPending(fromUri))) {
                    // Status changes only for URLs in the current map. The count changes only for
                    // current or pending downloads. A URL that only matches through pendingUrls
                    // ends its count without a status change.
                    if (isCurrent || currentMap.contains(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }

                    // A current-file download lowers the count even if its URL had already left
                    // pendingUrls.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cydevia.laguharrisj.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydevia.laguharrisj.extra.FROM_URI");
                // A download started for an earlier cache file is not in this map but still ends here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.contains(fromUri) || isPending(fromUri))) {
                    if (isCurrent || currentMap.contains(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    }

                    // The downloader's own message is forwarded together with the URL. Without
                    // one, the generic ERROR without a file is sent.
                    String errorMessage = intent.getStringExtra("com.cydevia.laguharrisj.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cydevia.laguharrisj.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cydevia.laguharrisj.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.cydevia.laguharrisj.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Error ends are counted the same way as cancellations.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent once the downloader reports a download under way, and before any PROGRESS notification
     * update.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguharrisj.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguharrisj.extra.FROM_URI", fromUri);
        intent.putExtra("com.cydevia.laguharrisj.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * AudioCacheManager members
     */

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        // Each setter below passes straight to currentMap and does nothing after onDestroy has
        // dropped it.
        if (currentMap != null) {
            currentMap.setStatus(fromUri, status);
        }
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setProgressWithStatus(String fromUri, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress, status);
        }
    }

    @Override
    public void setPinned(String fromUri, boolean pinned) {
        // Pinning is stored as the map's cached flag.
        if (currentMap != null) { currentMap.setCached(fromUri, pinned); }
    }

    @Override
    public boolean queueDownload(String fromUri) {
        // A queued download never overwrites, never autoplays and has no PendingIntent.
        return download(fromUri, false, false, null);
    }

    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        // A URL already pending returns true without counting it again or touching the
        // notification.
        if (isPending(fromUri)) { return true; }

        // The foreground notification is started before any check, so every call past the pending
        // check raises activeDownloads; a call that starts no download lowers it again.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build()
        );

        // A null or empty URL, or no current map, falls through to endDownload and returns false.
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file still exists is reported as READY and ALREADY_IN_CACHE,
            // and the count is undone. If the file is gone, the URL is downloaded again.
            if (!overwrite && currentMap.isCached(fromUri)) {
                String path = currentMap.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyCached(fromUri, path);
                    endDownload();
                    return true;
                }
            }

            // With no connectivity, the URL keeps its status, no request is sent, and the call
            // returns false.
            if (ConnectivityUtils.isAvailable()) {
                currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The directory is created before the path is chosen, and the mkdirs result is not
                // checked. The path is stored in the map first and then read back into TO_PATH.
                new File(currentMap.getDirectory()).mkdirs();
                final String path = currentMap.createFilePath(fromUri);
                currentMap.setFilePath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cydevia.laguharrisj.extra.FROM_URI", fromUri);
                intent.putExtra("com.cydevia.laguharrisj.extra.TO_PATH", currentMap.getFilePath(fromUri));
                intent.putExtra("com.cydevia.laguharrisj.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cydevia.laguharrisj.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.cydevia.laguharrisj.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.cydevia.laguharrisj.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayPendingIntent != null) {
                    intent.putExtra("com.cydevia.laguharrisj.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                }

                // The downloader is always told false here. The overwrite argument only decides
                // whether the cached check above is skipped.
                intent.putExtra("com.cydevia.laguharrisj.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.cydevia.laguharrisj.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                this.startService(intent);

                // Marked pending after the start. The count was already raised on entry, and the
                // downloader's end broadcast lowers it through isPending.
                addPending(fromUri);

                return true;
            }
        }

        endDownload();
        return false;
    }

    /**
     * Undoes one count from startForegroundNotification. For example, with two downloads running,
     * a call for a cached file goes 2 to 3 and back to 2, and the notification stays.
     */
    private void endDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    @Override
    public boolean delete(String fromUri) {
        // Needs a current map, a non-empty URI and a cached entry; otherwise returns false. Returns
        // true even when no path is stored.
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && currentMap.isCached(fromUri)) {
            // An empty stored path changes nothing, yet the method still returns true.
            final String path = currentMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The task may end after onDestroy has dropped currentMap.
                    final AudioCacheMap map = currentMap;
                    // The callback clears the cached flag and resets the status to READY only
                    // after the file is gone. On failure the entry keeps its cached flag.
                    new FileDeleteTask(success -> {
                        if (success) {
                            map.setCached(fromUri, false);
                            map.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            // "Unable to delete file"
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // When the file is already missing, the entry is reset at once, and no DELETED
                    // broadcast is sent.
                    currentMap.setCached(fromUri, false);
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public CacheItem getCacheItem(String key) {
        // Falls back to CacheItem.empty() rather than null when no map is current.
        return (currentMap != null) ? currentMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        // Answers with the map's contains, not isCached. It is false once onDestroy has dropped
        // the map.
        return currentMap != null && currentMap.contains(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return currentMap != null && currentMap.isCached(fromUri);
    }

    @Override
    public String getFilePath(String fromUri) {
        // This and the next two getters return "" when no map is current.
        return (currentMap != null) ? currentMap.getFilePath(fromUri) : "";
    }

    @Override
    public String getFileName(String fromUri) {
        return (currentMap != null) ? currentMap.getFileName(fromUri) : "";
    }

    @Override
    public String getCacheDirectoryPath() {
        return (currentMap != null) ? currentMap.getDirectory() : "";
    }

    /**
     * The path of a file of that name in the cache folder.
     */
    public String getCachedFilePath(String fileName) {
        return new File(getCacheDirectoryPath(), fileName).getPath();
    }

}
