/*
 * Robolectric tests for the download cache. They drive the service through the activity's row
 * context menus, through its intents and through direct calls. Each test starts a Station on port
 * 8765, which serves the song URLs, and a fresh Host that binds AudioCacheService. Host.await
 * delivers the intents the app starts and idles the main looper until a condition holds. Error and
 * delete broadcasts are gathered in heard so that tests can check their extras. The last test uses
 * AudioCacheMap on its own to check capacity eviction, status callbacks and merging.
 */
package com.cydevia.laguharrisj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The item cache actions and AudioCacheService with its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Uses port 8765, the same one the Station is built with in setUp.
     */
    private static final String SONG = "http://localhost:8765/song1.wav";
    /**
     * Prefix for the extras both of the intents these tests send and of the broadcasts they read.
     */
    private static final String EXTRA = "com.cydevia.laguharrisj.extra.";
    private Station station;
    private Host host;
    private AudioCacheService cache;
    /**
     * Each entry is the action's last segment, the FILE extra and the ERROR_MESSAGE extra; missing
     * extras print as "null", as in "DELETED null null".
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        station = new Station(8765);
        host = new Host();
        // Host creates each service once, so this is the same instance that receives the intents
        // Host.await delivers.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter("com.cydevia.laguharrisj.AudioCache.broadcast.ERROR");
        filter.addAction("com.cydevia.laguharrisj.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern removes everything up to the last dot, so
                // "...broadcast.ERROR" becomes "ERROR".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The services are destroyed before the server stops, so no download is still reading from
        // it.
        host.close();
        station.stop();
    }

    private Audio498071 launch() {
        Audio498071 activity = host.launchAndLoad();
        // The activity switches the service to audio_cache.dat; until that happens, later cache
        // calls would act on another map.
        host.await(() -> "audio_cache.dat".equals(cache.currentFileName));
        return activity;
    }

    private void choose(Audio498071 activity, int row, int entry) {
        activity.onContextItemSelected(Host.contextItem(activity, row, entry));
    }

    private boolean downloaded(String uri) {
        // Counts only when both the cache mark and the file on disk exist.
        return cache.isCached(uri) && new File(cache.getFilePath(uri)).exists();
    }

    @Test
    public void downloadShowsProgressCachesTheFileAndARelaunchKnowsIt() {
        Audio498071 activity = launch();
        choose(activity, 2, R.string.cache_menu_download);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean[] progress = {false};
        // The progress flag is OR-ed over every poll because the notification may be gone once the
        // download ends.
        host.await(() -> {
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            progress[0] |= notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
            return downloaded(SONG);
        });
        assertTrue(progress[0]);
        assertTrue(cache.getFilePath(SONG).startsWith(cache.getCacheDirectoryPath()));
        assertEquals(40044, new File(cache.getFilePath(SONG)).length());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(SONG).status);
        // Polls the saved file, not the map in memory; an IOException means it isn't written yet,
        // so polling continues.
        host.await(() -> {
            try {
                return AudioCacheMap.read(host.app, "audio_cache.dat").isCached(SONG);
            } catch (java.io.IOException e) {
                return false;
            }
        });
        // Once the song is cached, its row no longer offers a download entry.
        assertTrue(Host.contextItem(activity, 2, R.string.cache_menu_download) == null);

        host.close();
        // A new Host stands for a new process: in-memory maps are dropped, so the song can only be
        // known from the saved file.
        host = new Host();
        cache = host.service(AudioCacheService.class);
        launch();
        host.await(() -> downloaded(SONG));
    }

    @Test
    public void downloadAndPlayPlaysTheLocalFileEvenForAnotherPlaylist() {
        Audio498071 activity = launch();
        AudioService player = host.service(AudioService.class);
        // Makes the service hold a different playlist, so the cache action has to play the track
        // for the list it came from.
        player.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        choose(activity, 3, R.string.cache_menu_download_and_play);
        host.await(() -> player.isPlaying());
        assertEquals("Noon Tune", player.getCurrentItem().title);
        // Not streaming means the track plays from the local file.
        assertFalse(player.isStreaming());
        assertTrue(downloaded("http://localhost:8765/song2.wav"));
    }

    @Test
    public void cancelStopsADownloadAndLeavesNoFile() {
        Audio498071 activity = launch();
        choose(activity, 4, R.string.cache_menu_download);
        String song = "http://localhost:8765/song3.wav";
        // Waits for DOWNLOADING so that the cancel reaches a running transfer and not a queued
        // one.
        host.await(() -> cache.getCacheItem(song).status == CacheItem.Status.DOWNLOADING);
        choose(activity, 4, R.string.cache_menu_cancel_download);
        host.await(() -> cache.getCacheItem(song).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getFilePath(song)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndItsMark() {
        Audio498071 activity = launch();
        choose(activity, 2, R.string.cache_menu_download);
        host.await(() -> downloaded(SONG));
        String path = cache.getFilePath(SONG);
        choose(activity, 2, R.string.cache_menu_delete_download);
        // A successful delete broadcasts DELETED with neither a file nor an error message.
        host.await(() -> heard.contains("DELETED null null"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(SONG));
    }

    @Test
    public void pauseResumeRestartAndStopActOnThePlayingTrack() {
        Audio498071 activity = launch();
        AudioService player = host.service(AudioService.class);
        choose(activity, 0, R.string.cache_menu_play);
        host.await(player::isPlaying);
        choose(activity, 0, R.string.cache_menu_pause);
        host.await(player::isPaused);
        choose(activity, 0, R.string.cache_menu_resume);
        host.await(player::isPlaying);
        // Playing for 1.5 s moves the position past 1000 ms, so the position check after the
        // restart shows that the restart took effect.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        choose(activity, 0, R.string.cache_menu_restart);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() < 1000);
        choose(activity, 0, R.string.cache_menu_stop);
        host.await(player::isStopped);
    }

    private void send(String action, String extra, String value) {
        // The explicit component makes the intent reach AudioCacheService once Host.await delivers
        // it.
        host.app.startService(new Intent("com.cydevia.laguharrisj.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
    }

    @Test
    public void itsIntentsWorkWithoutTheActivity() {
        send("DOWNLOAD", "FROM_URI", SONG);
        host.await(() -> downloaded(SONG));
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        host.await(() -> host.app.getFileStreamPath("saved.dat").exists());
        // Removing the in-memory map forces LOAD_CACHE to read it back from the file.
        AudioCacheService.putCacheMap("saved.dat", null);
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        host.await(() -> AudioCacheService.getCacheMap("saved.dat") != null && AudioCacheService.getCacheMap("saved.dat").isCached(SONG));
        String path = cache.getFilePath(SONG);
        send("DELETE", "FROM_URI", SONG);
        host.await(() -> !new File(path).exists() && !cache.isCached(SONG));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        launch();
        File target = new File(cache.getCacheDirectoryPath(), "other.wav");
        target.getParentFile().mkdirs();
        // The downloader is told to record the file in other.dat, not in the service's current
        // map.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", SONG)
                .putExtra(EXTRA + "TO_PATH", target.getPath()).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat"));
        host.await(() -> host.app.getFileStreamPath("other.dat").exists());
        AudioCacheMap other = AudioCacheMap.read(host.app, "other.dat");
        assertTrue(other.isCached(SONG));
        assertEquals(target.getPath(), other.getFilePath(SONG));
        // The map in use stays untouched by a download recorded for another file.
        assertFalse(cache.isCached(SONG));
    }

    @Test
    public void anUnreachableUrlOrAnHtmlAnswerIsAnErrorAndNoFile() {
        // Port 1 can't be connected to, and 7.html returns an HTML page, which the download
        // refuses.
        String[] uris = {"http://localhost:1/song.wav", "http://localhost:8765/7.html"};
        for (String uri : uris) {
            send("DOWNLOAD", "FROM_URI", uri);
            host.await(() -> cache.getCacheItem(uri).status == CacheItem.Status.ERROR);
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        assertTrue(heard.stream().anyMatch(line -> line.startsWith("ERROR http://localhost:8765/7.html Refused text/html")));
    }

    @Test
    public void aDownloadRequestThatEndsOrStartsNothingEndsItsNotification() {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        send("DOWNLOAD", "FROM_URI", SONG);
        host.await(() -> downloaded(SONG));
        // Queuing a song that is already downloaded still returns true, but it leaves no download
        // notification.
        assertTrue(cache.queueDownload(SONG));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // A failure that arrives after the cache file changed ends the download too.
        String unreachable = "http://localhost:1/song.wav";
        assertTrue(cache.queueDownload(unreachable));
        // Switching the cache file while the failing download is pending checks that the failure
        // still clears the notification.
        cache.switchCache("other.dat", false);
        host.await(() -> !cache.isPending(unreachable));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // With no active network, nothing is queued and no notification is shown.
        assertFalse(cache.queueDownload("http://localhost:8765/song2.wav"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        Intent save = new Intent("com.cydevia.laguharrisj.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "saved.dat");
        cache.onStartCommand(save, 0, 1);
        // Runs the saver directly on the intent the service started, so the save ends before the
        // status change below.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        // The pause puts the status change at a later clock reading than the save that just ran.
        Thread.sleep(5);
        cache.setStatus(SONG, CacheItem.Status.STOPPED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        cache.onStartCommand(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        // Even with ONLY_IF_CHANGED, the change since the last save starts another save.
        assertNotNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStopsStillClearsTheMark() {
        send("DOWNLOAD", "FROM_URI", SONG);
        host.await(() -> downloaded(SONG));
        // Keeps the map object itself, since the service is destroyed before the delete is
        // checked.
        AudioCacheMap map = cache.currentMap;
        assertTrue(cache.delete(SONG));
        host.close();
        host.await(() -> !map.isCached(SONG));
    }

    @Test
    public void anActivitysOwnCacheFileIsMergedThenDeleted() throws Exception {
        // Capacity 4; a null listener means nothing is told when files are deleted.
        AudioCacheMap own = new AudioCacheMap(4, null);
        own.setStatus("http://localhost:8765/song9.wav", CacheItem.Status.STOPPED);
        // Written under the activity's own cache file name; launching merges its entries into the
        // service's map and then removes the file.
        own.write(host.app, "Audio498071_cache.dat");
        launch();
        host.await(() -> cache.isDownloaded("http://localhost:8765/song9.wav"));
        host.await(() -> !host.app.getFileStreamPath("Audio498071_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio498071_cache.dat"));
    }

    @Test
    public void theMapKeepsItsCapacityDeletingTheOldestFilesAndMerges() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each deleted entry's URI and whether its file
        // deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        List<String> changes = new ArrayList<>();
        map.statusListener = (uri, status) -> changes.add(uri + " " + status);
        new File(map.getDirectory()).mkdirs();
        for (String uri : new String[]{"a.mp3", "b.mp3"}) {
            String path = map.createFilePath(uri);
            assertTrue(path.endsWith(".mp3"));
            new File(path).createNewFile();
            map.setFilePath(uri, path);
            map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        }
        String pathOfB = map.getFilePath("b.mp3");
        // Reading a makes b the least recently used entry, so adding c evicts b.
        map.getItem("a.mp3");
        map.setStatus("c.mp3", CacheItem.Status.QUEUED);
        assertEquals(List.of("b.mp3 true"), deleted);
        assertFalse(new File(pathOfB).exists());
        assertFalse(map.contains("b.mp3"));
        // The eviction of b fires no status change; only the three setStatus calls appear, in
        // order.
        assertEquals(List.of("a.mp3 DOWNLOADED", "b.mp3 DOWNLOADED", "c.mp3 QUEUED"), changes);

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("c.mp3", CacheItem.Status.ERROR);
        // Merging takes the other map's status for c, so QUEUED becomes ERROR.
        map.merge(other);
        assertEquals(CacheItem.Status.ERROR, map.getStatus("c.mp3"));
        // A URI the map has never seen reports NONE and not null.
        assertEquals(CacheItem.Status.NONE, map.getStatus("d.mp3"));
    }
}
