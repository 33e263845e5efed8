/*
 * Runs one request per intent on the IntentService worker thread and reports the outcome as a
 * local broadcast. The intent carries the AudioItem, an optional asset folder and the sound type
 * under PREFIX-named extras. onHandleIntent copies the track's bytes from open into a public
 * directory and then replaces any media store row for that path with a new one. Only when that
 * insert returns a URI does it become the system default and the broadcast say RINGTONE_SET.
 */
package com.cydevia.laguharrisj;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder for its kind of sound, registers it with the media store
 * and makes it the system's default sound of that type (RingtoneManager's TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra keys read here and the broadcast action sent, which is PREFIX +
     * "ERROR" or PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.cydevia.laguharrisj.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra counts as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Only a successful insert below replaces this, so any exception or a null insert leaves
        // ERROR.
        String result = "ERROR";
        try {
            // Any type other than notification or alarm goes to the ringtones directory.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is not checked; a directory that can't be made shows up as an
            // IOException when the output file is opened.
            dir.mkdirs();
            String name = item.uri.replaceAll("[?#].*", "");
            File file = new File(dir, name.substring(name.lastIndexOf('/') + 1));
            // Try-with-resources closes both streams even when the copy fails.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The type is guessed from the file name's extension alone; a null guess falls back to
            // audio/mpeg.
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Removes any earlier row for the same path first, so setting the same track again
            // leaves a single media store entry.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri sound = getContentResolver().insert(table, values);
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // result stays ERROR
        }
        // Sent whether or not the work succeeded, with the default category added.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The track's audio: a bundled asset under the audio folder, a remote file, or a local one.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is joined to the asset name, so folder "audio" and uri "a.mp3"
            // open "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
    }
}
