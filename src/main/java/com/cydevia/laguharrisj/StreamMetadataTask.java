/*
 * Fetches and parses a stream server's status page on a background thread through MetadataTask.
 * doInBackground builds the page URL from the stream URL, downloads the body and hands it to
 * parse. Any failure on the way returns null instead of throwing, so the listener receives either
 * a filled PlaylistResult or null. parse is static and does no network work.
 */
package com.cydevia.laguharrisj;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status from the SHOUTcast-style page 7.html on the stream's host
 * and port: "current,status,peak,max,unique,bitrate,song title" inside the page's body.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected PlaylistResult doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            // Only the first argument is used; a malformed URL throws MalformedURLException, an
            // IOException, and so yields null.
            URL stream = new URL(streamUrls[0]);
            // Keeps the stream's protocol, host and port and replaces its path; a URL with no port
            // gives -1 here, which means the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Without these limits an unresponsive server could hold the task indefinitely.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // Any status other than 200 is treated like a failed fetch.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The whole body is decoded as UTF-8 before the tags are stripped.
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            Log.w("StreamMetadataTask", "no status for " + streamUrls[0] + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The status line without its tags; the song title keeps any commas it holds. Null when the
     * page doesn't parse.
     */
    static PlaylistResult parse(String page) {
        // Removes every tag and splits at most six times, so "<body>12,1,40,500,9,128,Artist -
        // Song, Live</body>" gives the title "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven comma-separated fields means the page is not a status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            PlaylistResult result = new PlaylistResult();
            // Trimming lets spaces around the numbers pass, such as " 12 ".
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
