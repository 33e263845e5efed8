package com.cydevia.laguharrisj;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part that Robolectric leaves out: it creates each service once, delivers the intents
 * that the app starts to them, binds the app to them, and gives each media source 3 seconds of
 * audio (the device's media info), with storage mounted.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    ActivityController<Audio498071> controller;

    Host() {
        // A new process: no broadcast receivers, cache maps or playlist from before.
        try {
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio498071_cache.dat", null);
        Audio498071_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bind(AudioService.class, "com.cydevia.laguharrisj.audio.action.START", true);
        bind(AudioCacheService.class, "com.cydevia.laguharrisj.AudioCache.action.START", false);
    }

    private void bind(Class<? extends Service> type, String action, boolean byDefault) {
        Intent intent = new Intent(action, null, app, type);
        ComponentName name = new ComponentName(app, type);
        android.os.IBinder binder = service(type).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        if (byDefault) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        }
    }

    /**
     * Starts the app as Android's launcher would, with the launching intent's extras.
     */
    Audio498071 launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio498071.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        controller = Robolectric.buildActivity(Audio498071.class, intent).setup();
        return controller.get();
    }

    /**
     * Launches and waits until the playlist is saved: loaded or expanded, and shown.
     */
    Audio498071 launchAndLoad() {
        Audio498071 activity = launch(null);
        await(() -> Audio498071_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        // The list's broadcast was posted before the save.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static View row(Audio498071 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        shadowOf(Looper.getMainLooper()).idle();
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * The entry of a row's context menu (as a long press builds it), or null.
     */
    static MenuItem contextItem(Audio498071 activity, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Ends the services, as Android would when the app goes, so no work of theirs outlives a test.
     */
    void close() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Delivers the started services' intents and runs the main thread until the condition holds.
     */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
