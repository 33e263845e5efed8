/*
 * Runs HTTP downloads queued as intents on one worker thread, writes each body to a file and
 * reports progress through local broadcasts that carry the request's extras. Cancel intents are
 * recorded on the main thread in a map shared with the worker. The worker checks that map before
 * connecting, between buffer reads and after the copy, so a cancel stamped at or after a request's
 * time stops that request.
 */
package com.cydevia.laguharrisj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras. CANCEL (FROM_URI, TIMESTAMP)
 * stops that URI's requests made before it, queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.cydevia.laguharrisj.FileDownloader.";
    private static final String EXTRA = "com.cydevia.laguharrisj.extra.";

    /**
     * Cancel times by URI; read by the download thread.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP is stamped now, and a later cancel for the same URI
                // replaces the earlier time.
                cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancels.get(uri);
        // For example, a cancel at 1000 stops requests stamped 900 or 1000 but not one stamped
        // 1100.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI applies to it.
        long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, requestTime)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the refused list must hold lowercase
            // entries.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Refused " + type + " for " + uri);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            broadcast(intent, "DOWNLOADING");
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // A cancel ends the copy early; the try block closes the file before the check
                    // below deletes it.
                    if (isCancelled(uri, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // The request's extras are added after the progress ones, so each PROGRESS
                    // broadcast carries both.
                    Intent progress = new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcast(progress.putExtras(intent), "PROGRESS");
                }
            }
            if (isCancelled(uri, requestTime)) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException | RuntimeException e) {
            // A partial or empty file is removed on any failure, including a non-200 status and a
            // refused type.
            file.delete();
            // String.valueOf turns a missing message into the text "null".
            broadcast(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String event) {
        // Each event is its own action, for example PREFIX + "broadcast.DOWNLOADED", so receivers
        // filter by action.
        Intent intent = new Intent(PREFIX + "broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
