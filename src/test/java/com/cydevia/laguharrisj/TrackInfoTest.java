/*
 * Checks the dialog the activity opens for a row's track-info menu item: row 0 is an asset, row 1
 * the live stream and row 2 a song on the station, and the station status parser is tested too.
 * Before each test a Station serves on port 8765, which is where the tests reach the stream and
 * the songs, and Host launches and loads the activity. After each test both are shut down. Most
 * tests wait on the activity's showingTrackInfo flag and inspect the latest dialog, while the
 * failure cases check a toast, a cancelled task or a hidden view.
 */
package com.cydevia.laguharrisj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;

/**
 * Track info for a file, an asset and a live stream, and its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line texts are built with the platform line separator, since they are
     * compared whole against the dialog texts.
     */
    private static final String NL = System.getProperty("line.separator");
    private Station station;
    private Host host;
    private Audio498071 activity;

    @Before
    public void setUp() throws Exception {
        station = new Station(8765);
        host = new Host();
        activity = host.launchAndLoad();
    }

    @After
    public void tearDown() {
        host.close();
        station.stop();
    }

    /**
     * Waiting on the flag makes the latest dialog the info dialog rather than the progress dialog
     * that appears first.
     */
    private Dialog showInfo(int row) {
        activity.onContextItemSelected(Host.contextItem(activity, row, R.string.audio_context_menu_track_info));
        host.await(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void anAssetShowsProgressThenItsDataAndMetadata() {
        // The shadow retriever keys a file-descriptor source by what this transform returns, so
        // the asset opened for row 0 finds the metadata registered under welcome.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "welcome.wav");
        ShadowMediaMetadataRetriever.addMetadata("welcome.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome Tone");
        // 64000 bits per second is expected to appear as 64 kbps, that is 64000 / 1000.
        ShadowMediaMetadataRetriever.addMetadata("welcome.wav", MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        activity.onContextItemSelected(Host.contextItem(activity, 0, R.string.audio_context_menu_track_info));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Welcome" + NL + NL + "Welcome Tone", text(dialog, R.id.title_text));
        assertEquals("A short tone bundled with the app", text(dialog, R.id.description_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 64 kbps"));
    }

    @Test
    public void aLiveStreamShowsTheStationsCurrentStatus() throws Exception {
        // Reading one byte proves the station has served this listener, and it counts a listener
        // before sending anything. The status page then gives 1 current, 1 unique (one localhost
        // address), peak 1, max 100 and bitrate 8000 * 8 / 1000 = 64.
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
            listener.read();
            Dialog dialog = showInfo(1);
            assertTrue(text(dialog, R.id.title_text).startsWith("Station Live" + NL + NL));
            assertEquals("Status: online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                    + "Max listeners: 100" + NL + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void aLiveStreamWithTheStationDownShowsItsOwnData() {
        // With the station stopped the status page can't be fetched, so the dialog keeps only the
        // row's own title and description and hides the station text.
        station.stop();
        Dialog dialog = showInfo(1);
        assertEquals("Station Live", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The station's live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void aFileThatCantBeReadGivesAToast() {
        // The exception is keyed by the data source that the retriever gets for row 2's address
        // with no headers, so reading that file fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/song1.wav", new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        activity.onContextItemSelected(Host.contextItem(activity, 2, R.string.audio_context_menu_track_info));
        host.await(() -> "Error getting track info for Morning Tune".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        station.stop();
        // A server that never answers keeps the task waiting.
        try (ServerSocket silent = new ServerSocket(8765, 1, InetAddress.getByName("localhost"))) {
            activity.onContextItemSelected(Host.contextItem(activity, 1, R.string.audio_context_menu_track_info));
            MetadataTask task = activity.trackInfoTask;
            assertNotNull(task);
            // Idling the main looper after the cancel runs the cancel handling, which must cancel
            // the task and clear the activity's reference and flag.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(activity.trackInfoTask);
            assertFalse(activity.showingTrackInfo);
        }
    }

    @Test
    public void theStatusPageIsParsedWithCommasInTheTitle() {
        // The first six comma-separated fields are counts in SHOUTcast order, the same order
        // Station.status() writes, and everything after them, commas included, is the title.
        PlaylistResult result = StreamMetadataTask.parse("<html><body>3,1,5,100,4,128,Band, The - Song</body></html>");
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.serverStatus);
        assertEquals(5, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band, The - Song", result.getSongTitle());
        // Bodies that aren't a status line, like this one or one that starts with x, parse to
        // null.
        assertNull(StreamMetadataTask.parse("<html><body>Server down</body></html>"));
        assertNull(StreamMetadataTask.parse("x,1,5,100,4,128,Song"));
    }
}
