/*
 * Robolectric tests that drive Audio498071_PlaylistManager through started service intents and
 * through the activity's refresh item, with a Station serving on port 8765 and a Host launching
 * the activity. Every manager broadcast is recorded in heard as the action without PREFIX plus its
 * STATUS extra. The tests then wait with host.await until an expected broadcast, saved-file count,
 * row count or stored status appears. setUp registers the receiver before any launch, so the first
 * load's broadcasts are caught. Some tests stop the station, or hold its port with a silent
 * socket, to make the remote playlist unreachable.
 */
package com.cydevia.laguharrisj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Refresh, load (fresh, stale, not found), expand, save, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the manager's action and broadcast names; the receiver strips it, so
     * entries read like "broadcast.PLAYLIST_LOADED null".
     */
    private static final String PREFIX = "com.cydevia.laguharrisj.Audio498071.PlaylistManager.";
    /**
     * Prefix of the manager's intent extras, used here for STATUS, FILENAME and MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.cydevia.laguharrisj.PlaylistManager.extra.";
    private Station station;
    private Host host;
    /**
     * Broadcasts in arrival order; a broadcast without a STATUS extra is recorded with "null",
     * since string concatenation turns the null into that word.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        station = new Station(8765);
        host = new Host();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For PREFIX + "broadcast.ERROR" with status "ERROR_SAVING", this records
                // "broadcast.ERROR ERROR_SAVING".
                heard.add(intent.getAction().substring(PREFIX.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
        station.stop();
    }

    private static int rows(Audio498071 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /**
     * Counts PLAYLIST_SAVED entries from the first occurrence of event onward, or returns -1 if
     * event was never heard; for example, [NOT_LOADED NOT_FOUND, SAVED null, SAVED null] gives 2
     * for the NOT_FOUND entry.
     */
    private long savesAfter(String event) {
        int at = heard.indexOf(event);
        return at < 0 ? -1 : heard.subList(at, heard.size()).stream().filter(line -> line.startsWith("broadcast.PLAYLIST_SAVED")).count();
    }

    private PlaylistStatus status() {
        return Audio498071_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void refreshShowsProgressAndUpdatesTheList() {
        // With the station down, the .m3u entry stays a single row, so three rows show, and the
        // first load reports NOT_FOUND.
        station.stop();
        Audio498071 activity = host.launchAndLoad();
        assertEquals(3, rows(activity));
        assertTrue(heard.contains("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"));

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded as progress while the refresh runs, and it
        // collapses once the refresh's save has arrived.
        assertTrue(refresh.isActionViewExpanded());
        // The refresh's save is the second PLAYLIST_SAVED since NOT_FOUND; the first came from the
        // initial expansion.
        host.await(() -> savesAfter("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND") == 2);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rows(activity));

        // Serving again on the same port lets the next refresh expand the .m3u into the station's
        // three songs: 2 + 3 = 5 rows. A failure to bind is rethrown as an AssertionError because
        // the test method declares no exception.
        try {
            station = new Station(8765);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        activity.onOptionsItemSelected(refresh);
        host.await(() -> rows(activity) == 5);
    }

    @Test
    public void aRelaunchLoadsTheSavedListAndAStaleOneIsExpandedAgain() throws Exception {
        host.launchAndLoad();
        host.controller.pause().stop().destroy();
        // The station is down, so the relaunch's five rows can only come from the saved file.
        station.stop();
        Audio498071 again = host.launch(null);
        // The relaunch saves the list it adopts, and its stop saves again: the stale file comes after both.
        host.await(() -> savesAfter("broadcast.PLAYLIST_LOADED null") == 1 && rows(again) == 5);

        // Saved two days ago: stale, so the relaunch expands the arrays again.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath("Audio498071_playlist.json").toPath()), StandardCharsets.UTF_8));
        // 2 * 86400000 ms is 48 hours, twice the 86400000 ms maximum age that a LOAD intent
        // carries.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        // Destroying the activity saves again, which would overwrite the edited file, so the write
        // waits for that second save.
        host.controller.pause().stop().destroy();
        host.await(() -> savesAfter("broadcast.PLAYLIST_LOADED null") == 2);
        Files.write(host.app.getFileStreamPath("Audio498071_playlist.json").toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        Audio498071 stale = host.launch(null);
        host.await(() -> heard.contains("broadcast.PLAYLIST_NOT_LOADED STALE"));
        // The station is still down, so the re-expansion keeps the .m3u as one row and ends SAVED
        // with three rows.
        host.await(() -> status() == PlaylistStatus.SAVED && rows(stale) == 3);
    }

    @Test
    public void onRestartReloadsASavedList() {
        host.launchAndLoad();
        // The activity is stopped without being destroyed, so restart() can bring it back.
        host.controller.pause().stop();
        // Saved after the expansion, then at the stop.
        host.await(() -> savesAfter("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND") == 2);
        host.controller.restart();
        Intent load;
        // Services started by the first launch are still queued; they are skipped until the LOAD
        // intent turns up.
        do {
            load = shadowOf(host.app).getNextStartedService();
        } while (!(PREFIX + "action.LOAD").equals(load.getAction()));
        // 86400000 ms is 24 hours.
        assertEquals(86400000L, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
    }

    /**
     * A null filename leaves the FILENAME extra out entirely, whereas "" sends an empty one;
     * errorsAreReportedWithTheirStatus uses both cases.
     */
    private void start(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio498071_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        host.app.startService(intent);
    }

    @Test
    public void errorsAreReportedWithTheirStatus() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; the content is deliberately not valid JSON.
        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        // An unparseable file yields PLAYLIST_NOT_LOADED with ERROR_LOADING, while an empty
        // filename yields the ERROR broadcast. EXPAND without a filename and SAVE each report
        // their own ERROR status.
        start("LOAD", "broken.json");
        host.await(() -> heard.contains("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"));
        start("LOAD", "");
        host.await(() -> heard.contains("broadcast.ERROR ERROR_LOADING"));
        start("EXPAND", null);
        host.await(() -> heard.contains("broadcast.ERROR ERROR_EXPANDING"));
        start("SAVE", "saved.json");
        host.await(() -> heard.contains("broadcast.ERROR ERROR_SAVING"));
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        station.stop();
        // The socket binds the station's port with a backlog of 1 and never accepts or answers, so
        // the expansion hangs there and stays EXPANDING until CANCEL arrives.
        try (ServerSocket silent = new ServerSocket(8765, 1, InetAddress.getByName("localhost"))) {
            host.launch(null);
            host.await(() -> status() == PlaylistStatus.EXPANDING);
            start("CANCEL", null);
            host.await(() -> true);
        }
        // The socket stays open until after CANCEL is sent, so the expansion ends as
        // CANCELLED_EXPANDING rather than failing on a refused connection.
        host.await(() -> heard.contains("broadcast.ERROR CANCELLED_EXPANDING"));
    }
}
