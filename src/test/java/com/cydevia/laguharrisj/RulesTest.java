/*
 * Rule-level tests that need Android classes such as Parcel and views, but no station or launched
 * screen: Playlist's next and previous under repeat and shuffle modes, identity through isSame and
 * AudioItem.same, TimeFormatter output, and how AspectRatioImageView measures from its attributes.
 * playlist builds test playlists through Playlist.PlaylistExpander. image builds views from an
 * attribute set with a 200x100 drawable, and measure applies exact sizes.
 */
package com.cydevia.laguharrisj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the screen rests on: play order, track identity, time format, image measuring.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Every playlist built here has id "id" and name "name"; its items are scheme-less names
     * "track0.mp3", "track1.mp3", and so on.
     */
    private static Playlist playlist(int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = "track" + i + ".mp3";
            expander.items.add(builder.build());
        }
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowPlayOrderAndRepeat() {
        Playlist playlist = playlist(3);
        // A new playlist's current index is -1, so a manual next goes to 0.
        assertEquals(0, playlist.next(Playlist.Advance.MANUAL));
        playlist.setCurrentIndex(2);
        // A manual next wraps; an automatic one stops after the last with repeat off.
        assertEquals(-1, playlist.next(Playlist.Advance.AUTOMATIC));
        // A refused automatic next leaves the current index at 2.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.Advance.MANUAL));
        // The manual next moved current to 0, so previous wraps to the last index, 2.
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From 2 with ALL_TRACKS, an automatic next wraps to 0; with ONE_TRACK it stays on 0,
        // while a manual next still moves on to 1.
        assertEquals(0, playlist.next(Playlist.Advance.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.Advance.MANUAL));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Current is 1, the last entry of shuffle order [2, 0, 1], so with repeat off an automatic
        // next gives -1.
        assertEquals(-1, playlist.next(Playlist.Advance.AUTOMATIC));
        playlist.setCurrentIndex(2);
        // From 2, the first entry of the order, next is 0, and previous from 0 returns to 2.
        assertEquals(0, playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.previous());
        playlist.shuffle();
        // The TreeSet sorts and de-duplicates, so this checks that the reshuffled order contains
        // exactly the values 0, 1 and 2.
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new java.util.TreeSet<>(playlist.shuffleOrder)));
    }

    @Test
    public void playlistsAndTracksAreTheSameByIdAndUri() {
        Playlist playlist = playlist(1);
        // Playlists match by id alone: a one-track and a two-track playlist with id "id" are the
        // same, while id "other" is not.
        assertTrue(playlist.isSame(playlist(2)));
        assertFalse(playlist.isSame(null));
        assertFalse(playlist.isSame(new Playlist.PlaylistExpander("other", "name").build()));
        // An index past the end gives null.
        assertEquals(null, playlist.getItem(1));
        assertEquals(-1, playlist.getCurrentIndex());

        AudioItem a = playlist.getItem(0);
        AudioItem b = new AudioItem();
        b.uri = " TRACK0.MP3 ";
        // Uris are compared after trimming and ignoring case, so " TRACK0.MP3 " matches
        // "track0.mp3".
        assertTrue(AudioItem.same(a, b));
        assertFalse(AudioItem.same(a, null));
        b.uri = "http://host/list.m3u";
        // An http uri is remote and cacheable, while a bare file name counts as an asset.
        assertTrue(b.isRemote() && b.isCacheable() && !b.isAsset() && a.isAsset());
        b.type = AudioItem.Type.LIVE_STREAM;
        // A live stream is never cacheable, and a .m3u uri counts as a remote playlist.
        assertFalse(b.isCacheable());
        assertTrue(Playlist.isRemotePlaylist(b.uri));

        b.title = "Title";
        b.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        b.writeToParcel(parcel, 0);
        // The parcel is rewound to 0 before reading, so the copy is read from where writing began.
        parcel.setDataPosition(0);
        assertEquals(b, AudioItem.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void timesAreMinutesAndSecondsWithHoursWhenThereAreAny() {
        // 187000 ms is 187 s, that is 3:07; 3723000 ms is 3723 s, which is 1 h 2 min 3 s.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("3:07", TimeFormatter.format(187000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    private static AspectRatioImageView image(String scaleFrom, String widthRatio, String parentId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScaleFrom, scaleFrom);
        // widthRatio and parentId are added only as a pair.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, parentId);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200x100 drawable gives a 2:1 width-to-height ratio.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void anAspectRatioImageViewScalesItsDrawableFromItsAttributes() {
        int[] styleable = R.styleable.AspectRatioImageView;
        // R.styleable arrays list attributes sorted by id; this pins that indexes 0 to 3 are these
        // four attributes.
        assertEquals(Arrays.asList(R.attr.aspectScaleFrom, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio),
                Arrays.asList(styleable[0], styleable[1], styleable[2], styleable[3]));
        assertTrue(styleable[0] < styleable[1] && styleable[1] < styleable[2] && styleable[2] < styleable[3]);

        // A 300x300 box fits the 2:1 image as 300x150. Scaling from the width gives 300/2 = 150
        // whatever height is offered, and scaling from a 300 height gives a width of 600.
        assertEquals("300x150", measure(image("width|height", null, null), 300, 300));
        assertEquals("300x150", measure(image("width", null, null), 300, 1000));
        assertEquals("600x300", measure(image("height", null, null), 1000, 300));

        // Half of the ancestor's fixed 400 width bounds the image.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = image("width|height", "0.5", "@id/recycler");
        parent.addView(view);
        // 0.5 × 400 = 200 wide, so the height is 100.
        assertEquals("200x100", measure(view, 300, 300));

        // In a vertical scroll the unbounded height leaves the width to decide.
        view = image("width|height", null, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals("300x150", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());

        // With no such ancestor in a window the space is left as it is.
        view = image("width|height", "0.5", "@id/recycler");
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(view);
        assertEquals("300x150", measure(view, 300, 300));
    }
}
