/*
 * Robolectric tests for playback from the activity. They tap rows, press the player buttons, pick
 * menu items and check the effect both on the bound AudioService and on the views. Host gives
 * every media source 3 s of audio, so track lengths and end-of-track timing follow from that. The
 * main looper's clock is moved forward by idleFor to drive progress, blinking and track changes.
 * Repeat and shuffle settings are also checked after a relaunch through the shared preferences
 * file.
 */
package com.cydevia.laguharrisj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playing a row, the controls, repeat and shuffle, auto-play.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Station station;
    private Host host;
    private Audio498071 activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // The server is started before Host binds the services, so streams can connect once
        // playback starts.
        station = new Station(8765);
        host = new Host();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
        station.stop();
    }

    private void launch() {
        activity = host.launchAndLoad();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void play(int row) {
        Host.row(activity, row).performClick();
        // Waits until the service is both playing and positioned at that row, not just until it is
        // playing.
        host.await(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(row));
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tappingARowPlaysIt() {
        launch();
        play(0);
        assertEquals("Welcome", text(R.id.track_title));
        // "0:03" comes from Host's 3000 ms media info, which is also the seek bar maximum checked
        // below.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertTrue(Host.row(activity, 0).isActivated());
        assertFalse(Host.row(activity, 1).isActivated());
        // Moving 1100 ms past the start shows "0:01", because partial seconds are dropped.
        idleFor(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);
        // Starting playback logs an analytics event under the Analytics tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("Audio / Play / Audio498071")));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        launch();
        play(0);
        idleFor(1000);
        activity.findViewById(R.id.pause).performClick();
        host.await(service::isPaused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // Two samples 500 ms apart must differ, which shows that the paused time text is blinking.
        idleFor(500);
        int first = time.getVisibility();
        idleFor(500);
        assertTrue(first != time.getVisibility());
        int position = service.getCurrentPosition();
        activity.findViewById(R.id.play).performClick();
        host.await(service::isPlaying);
        // Resuming continues from the paused position instead of starting over.
        assertTrue(service.getCurrentPosition() >= position);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopResetsTheControls() {
        launch();
        play(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.await(service::isStopped);
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOrOnlyMoveTheCursor() {
        launch();
        play(0);
        activity.findViewById(R.id.next).performClick();
        host.await(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(1));
        // Row 1 is a live stream, and row 0 is not, as the check after the previous button shows.
        assertTrue(service.isStreaming());
        assertEquals("Station Live", text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        host.await(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(0));
        assertFalse(service.isStreaming());

        // The service holds another list: only this list's cursor moves.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.await(service::isStopped);
        // With another playlist in the service, next only moves this list's highlighted row, and
        // the service stays stopped.
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        activity.findViewById(R.id.next).performClick();
        host.await(() -> Host.row(activity, 1).isActivated());
        assertTrue(service.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        play(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called as if the user had moved the bar to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.await(() -> text(R.id.time_current).equals("0:02"));
        assertTrue(service.getCurrentPosition() >= 2000);
    }

    @Test
    public void aFinishedTrackMovesOnAndTheLastStopsWithRepeatOff() {
        launch();
        play(3);
        // Moving 3100 ms passes the 3000 ms track length: row 3 goes on to row 4, and row 4, the
        // last, then stops with repeat off.
        idleFor(3100);
        host.await(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(4));
        assertEquals("Evening Tune", text(R.id.track_title));
        idleFor(3100);
        host.await(service::isStopped);
    }

    @Test
    public void repeatCyclesAndShuffleTogglesBothPersistedAndApplied() {
        launch();
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // Each tap steps repeat from off to one track, to all tracks and back to off, and shows a
        // toast each time.
        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle order covers all five rows of the list.
        assertEquals(5, service.getPlaylist().shuffleOrder.size());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // The same preferences file that PodcastPreferences reads also stores the repeat and
        // shuffle modes.
        SharedPreferences prefs = activity.getSharedPreferences("com.cydevia.laguharrisj.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        // A new activity must show the saved modes as checked menu items.
        Audio498071 again = host.launch(null);
        MenuBuilder menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void theLaunchingIntentsTrackPlaysOnceBound() {
        // The AutoPlayTrack extra selects row 2, which starts playing as soon as the activity has
        // bound the service.
        activity = host.launch(new Intent().putExtra("AutoPlayTrack", 2));
        host.await(() -> service.isPlaying());
        assertEquals("Morning Tune", service.getCurrentItem().title);
    }
}
