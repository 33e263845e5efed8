/*
 * Robolectric tests of the context-menu entries that set a track as the ringtone, notification
 * sound or alarm sound. MediaStoreStandIn is registered under the "media" authority, so the rows
 * the app inserts are kept and their files can be opened again. setUp grants storage permission
 * and the WRITE_SETTINGS app-op before launching and loading the activity, so the plain path needs
 * no prompt. Individual tests withdraw one of these, remove storage or drop the phone, and check
 * the dialog, permission request or toast that follows. assertSoundSet checks both the copied
 * bytes and the stored default URI.
 */
package com.cydevia.laguharrisj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * A track as the ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Station station;
    private Host host;
    private Audio498071 activity;

    /**
     * The device's media store: keeps what is inserted and tells its type.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows are keyed "1", "2", … in insertion order; a key matches the last path segment of
         * the URI that insert returned.
         */
        private final Map<String, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The key is the size before the put plus one, and the URI takes the size after the
            // put, so both are the same number: the first insert stores "1" and returns uri/1. A
            // copy of values is stored.
            rows.put(String.valueOf(rows.size() + 1), new ContentValues(values));
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            // Returns the MIME type stored with the row, or null for an id that was never
            // inserted.
            ContentValues row = rows.get(uri.getLastPathSegment());
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Serves the file at the row's DATA path read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(rows.get(uri.getLastPathSegment()).getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Delete, query and update do nothing here; they return 0 or null.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        station = new Station(8765);
        host = new Host();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        activity = host.launchAndLoad();
    }

    @After
    public void tearDown() {
        host.close();
        station.stop();
    }

    /**
     * Sets OP_WRITE_SETTINGS for this process's uid and package to MODE_ALLOWED or MODE_ERRORED.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void choose(int row, int entry) {
        // Passes the item Host.contextItem gives for the row and the entry's string resource to
        // the activity's context-menu handler.
        activity.onContextItemSelected(Host.contextItem(activity, row, entry));
    }

    /**
     * Waits until a default is stored for type. It then compares the bundled welcome.wav with the
     * copy in the public folder, and checks the URI's authority after stripping everything up to
     * an '@', so "10@media" also counts as "media".
     */
    private void assertSoundSet(int type, String folder) throws Exception {
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        byte[] track;
        try (InputStream in = host.app.getAssets().open("Audio498071/playlist_934210_804629_498071/welcome.wav")) {
            track = new byte[in.available()];
            in.read(track);
        }
        assertArrayEquals(track, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(folder), "welcome.wav").toPath()));
        assertEquals("media", RingtoneManager.getActualDefaultRingtoneUri(host.app, type).getAuthority().replaceAll(".*@", ""));
    }

    @Test
    public void aBundledTrackBecomesEachKindOfSound() throws Exception {
        // Row 0 is the bundled welcome.wav; each kind of sound is copied to its own public folder.
        choose(0, R.string.audio_context_menu_ringtone);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenComesFirst() throws Exception {
        // With WRITE_SETTINGS denied, a confirmation dialog comes first; its positive button opens
        // the system MANAGE_WRITE_SETTINGS screen for a result.
        allowWriteSettings(false);
        choose(0, R.string.audio_context_menu_ringtone);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued work lets the click's effects happen before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(true);
        // Granting the app-op before returning RESULT_OK lets the ringtone be set when the result
        // arrives.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Grant result -1 is PackageManager.PERMISSION_DENIED, so no alarm sound is stored.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        host.await(() -> true);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamNoStorageOrNoPhoneGiveToasts() {
        // Row 1 is a live stream, which is refused with a toast.
        choose(1, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Asked for storage, then granted it on a device without a phone.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_ringtone);
        // The phone type is removed after the request but before the grant (0, PERMISSION_GRANTED)
        // comes back, so the check happens when the result arrives.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("This device has no phone to set a ringtone for", ShadowToast.getTextOfLatestToast());
        // Once there is no phone, row 0's context menu has no ringtone entry.
        assertNull(Host.contextItem(activity, 0, R.string.audio_context_menu_ringtone));
    }
}
