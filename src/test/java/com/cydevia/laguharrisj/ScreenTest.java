/*
 * Robolectric tests of the Audio498071 screen, with a Station on port 8765 supplying the remote
 * playlist. They cover the initial toolbar and control state, the expanded list and its saved
 * file, the options menu, sharing, the go-to-current-track toast, and what survives recreation.
 * Most tests build the activity through Host and wait with host.await on the manager's status or
 * on the player. The rotation test builds its own ActivityController so it can call recreate.
 */
package com.cydevia.laguharrisj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen, share, go to current track, saved state.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Station station;
    private Host host;

    @Before
    public void setUp() throws Exception {
        station = new Station(8765);
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
        station.stop();
    }

    private static String text(Audio498071 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleControlsAndTheExpandedTracks() {
        Audio498071 activity = host.launchAndLoad();
        assertEquals("Playlist", activity.getSupportActionBar().getTitle().toString());
        // Before anything plays: no track, zero times, play shown, pause gone and the seek bar
        // disabled.
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        // The controls take the toolbar theme's icon colour.
        assertEquals(android.graphics.Color.WHITE, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(new android.graphics.PorterDuffColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN),
                ((android.widget.ImageView) activity.findViewById(R.id.play)).getColorFilter());
        // The .m3u entry became the station's three songs.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Row 0 is the bundled "Welcome" and row 3 one of the station's songs; the list was also
        // saved to Audio498071_playlist.json.
        assertEquals("Welcome", ((TextView) Host.row(activity, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Noon Tune", ((TextView) Host.row(activity, 3).findViewById(R.id.title)).getText().toString());
        assertTrue(activity.getFileStreamPath("Audio498071_playlist.json").exists());

        // A MenuBuilder receives the options menu; create and prepare are called in the
        // framework's order before the items are read.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.goto_current_track));
        assertNotNull(menu.findItem(R.id.stop));
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void buildsTheListAtOnceWhenNothingNeedsExpanding() {
        Audio498071 activity = host.launch(null);
        // Without a station the remote playlist entry stays one row.
        station.stop();
        // The count is read only after the manager reaches SAVED, once the unreachable entry has
        // been kept as one row.
        host.await(() -> Audio498071_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    private Intent sharedIntent(Audio498071 activity) {
        // Fails unless the next started activity is a text/plain ACTION_SEND.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent;
    }

    @Test
    public void sharesTheNowPlayingTextTheCurrentItemOrTheAppName() {
        Audio498071 activity = host.launchAndLoad();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // With nothing playing, the toolbar share uses the app name.
        assertEquals("Listening to Audio Player", sharedIntent(activity).getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from row 2's menu uses that item's title and uri.
        activity.onContextItemSelected(Host.contextItem(activity, 2, R.string.audio_context_menu_share));
        assertEquals("Listening to Morning Tune http://localhost:8765/song1.wav", sharedIntent(activity).getStringExtra(Intent.EXTRA_TEXT));

        // Once row 2 plays, the toolbar share gives the same now-playing text.
        Host.row(activity, 2).performClick();
        AudioService service = host.service(AudioService.class);
        host.await(service::isPlaying);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Morning Tune http://localhost:8765/song1.wav", sharedIntent(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackToasts() {
        Audio498071 activity = host.launchAndLoad();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheStatusTextRefreshFlagsAndInfoDialog() {
        // Building the controller here, with an explicit ACTION_MAIN intent, keeps a handle for
        // recreate().
        ActivityController<Audio498071> controller = Robolectric.buildActivity(Audio498071.class,
                new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio498071.class)).setup();
        Audio498071 activity = controller.get();
        host.await(() -> Audio498071_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        activity.onContextItemSelected(Host.contextItem(activity, 0, R.string.audio_context_menu_track_info));
        // The track-info flag is set before recreation, so the dialog has something to restore.
        host.await(() -> activity.showingTrackInfo);

        Audio498071 rotated = controller.recreate().get();
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After recreation the dialog is shown again with row 0's title, the refresh item is still
        // present, and pendingTrackInfoItem is cleared.
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("No track", text(rotated, R.id.track_title));
        MenuBuilder menu = new MenuBuilder(rotated);
        rotated.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.refresh));
        assertNull(rotated.pendingTrackInfoItem);
    }
}
