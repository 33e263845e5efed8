/*
 * Launches the activity with a launcher intent, as a home screen would, and waits until the
 * playlist manager reports the playlist saved. It then renders the window at 480 by 800 pixels
 * into target/screen.png. Last, it prints the activity title with the current track title, and
 * each displayed row's title and description.
 */
package com.cydevia.laguharrisj;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example: launches Audio498071 as Android's launcher would, writes the window to
 * target/screen.png and prints the list's rows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio498071.class);
        Audio498071 activity = Robolectric.buildActivity(Audio498071.class, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waiting for SAVED first means the picture and the printed rows show the loaded playlist
        // rather than an empty list.
        host.await(() -> Audio498071_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        View window = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at the bitmap's exact size, because draw
        // paints within the bounds that layout sets.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getTitle() + " - " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        // Only the rows the RecyclerView currently holds as child views are printed, which need
        // not be every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.title)).getText() + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        System.out.println("window: target/screen.png");
    }
}
