/*
 * Models a playlist and how it is persisted. PlaylistExpander turns resource track arrays into
 * items, fetching remote .m3u or .pls entries on a worker thread, and its build() makes a
 * Playlist. PlaylistLoader writes a Playlist's fields as JSON to a private file, and its load()
 * reads that JSON back for the Playlist(loader, context) constructor to rebuild. next and previous
 * move currentIndex through play order, which is shuffleOrder only in SHUFFLE mode with a size
 * matching the items; otherwise it is the items' own order.
 */
package com.cydevia.laguharrisj;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (the current index) that moves in play order: the items' order,
 * or shuffleOrder while shuffled.
 */
public class Playlist {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum UpdateMode {AUTOMATIC}

    /**
     * MANUAL is the user's next, which wraps at the end; AUTOMATIC is the move at a track's end,
     * which follows the repeat mode.
     */
    public enum Advance {MANUAL, AUTOMATIC}

    public String id;
    public String name;
    public String source;
    public String audioFolder;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastUpdated;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    public JSONObject options;
    public JSONObject properties;
    public JSONObject settings;
    /**
     * -1 means there is no current track; setCurrentIndex stores any out-of-range value as -1.
     */
    private int currentIndex = -1;

    /**
     * Leaves every field at its default so that PlaylistExpander.build can fill them in.
     */
    Playlist() {
    }

    /**
     * Makes the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // loader.json is set only by a successful load, so the loader must have loaded first; if
        // json is null, the first optString throws.
        JSONObject json = loader.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        source = json.optString("source", null);
        audioFolder = json.optString("audioFolder", null);
        // A name that is not a constant of the enum makes valueOf throw IllegalArgumentException,
        // which ends construction.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        lastUpdated = json.optLong("lastUpdated");
        options = json.optJSONObject("options");
        properties = json.optJSONObject("properties");
        settings = json.optJSONObject("settings");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem();
            item.uri = o.optString("uri", null);
            item.title = o.optString("title", null);
            item.description = o.optString("description", null);
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            // Items saved without a type become FILE.
            item.type = AudioItem.Type.valueOf(o.optString("type", AudioItem.Type.FILE.name()));
            items.add(item);
        }
        // With no shuffleOrder key the field stays null, and playOrder then falls back to the
        // items' order.
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
        // This is set after the items are added because validity depends on size: a saved index of
        // 5 with three items becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The same playlist, by id; its items may differ.
     */
    public boolean isSame(Playlist other) {
        // Two playlists whose ids are both null also count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Builds a random permutation of 0..size()-1. Call it again after items are added or removed,
     * because playOrder ignores an order whose size no longer matches.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    private List<Integer> playOrder() {
        // For example, four items with a three-entry shuffleOrder play in sequential order.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 when an automatic advance
     * passes the last track with repeat off (the cursor then stays).
     */
    public int next(Advance advance) {
        if (size() == 0) {
            return -1;
        }
        // ONE_TRACK replays the current track only on an automatic advance; a manual next still
        // moves on.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // indexOf returns -1 when there is no current track, so position becomes 0 and play starts
        // at the first track in play order. Example: with order [2,0,1], current 0 gives position
        // 2 and index 1; from index 1 the position is 3, past the end.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // At the end, an automatic advance stops unless repeat is ALL_TRACKS; a manual one
            // wraps to the start, for example back to index 2 in the order above.
            if (advance == Advance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With no current track (-1), or at the first position, the result falls below 0 and wraps
        // to the last track: with order [2,0,1], previous from 2 goes to 1.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return currentIndex;
    }

    static void logState() {
        Log.d("Playlist", "reconciling the activity's playlist with the service's");
    }

    /**
     * True when the context's track files (the array <ClassName>_track_files) name a remote
     * playlist, which only expansion turns into tracks.
     */
    public static boolean isExpandable(Context context) {
        // The resource name comes from the context's class: a class named MainActivity looks up
        // the array MainActivity_track_files. An id of 0 means no such array exists, which gives
        // false.
        int id = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_files", "array", context.getPackageName());
        if (id != 0) {
            for (String file : context.getResources().getStringArray(id)) {
                if (isRemotePlaylist(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isRemotePlaylist(String uri) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        // The query and fragment are cut off after lowercasing, so parameters can't hide the
        // extension; the entry must be both remote and end in .m3u or .pls.
        String path = AudioItem.normalizeUri(uri).toLowerCase().split("[?#]")[0];
        return item.isRemote() && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, FINISHED, CANCELLED, FAILED}

        /**
         * volatile, so a state written on one thread is seen by another thread that reads it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved.
         */
        public long timestamp;
        /**
         * Filled by load and read by the Playlist(loader, context) constructor.
         */
        JSONObject json;
        /**
         * Set only by the second constructor; save reads it, so it must be set before saving.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * FileNotFoundException when nothing was saved under filename; IOException when it can't
         * be read.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                // readLine strips line ends, so each line gets a '\n' back before the text is
                // parsed.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            timestamp = json.optLong("timestamp");
            // A CANCELLED state written meanwhile on another thread is kept rather than
            // overwritten by FINISHED.
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                // The save time is kept on the loader and also written into the file.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("source", playlist.source);
                json.put("audioFolder", playlist.audioFolder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("lastUpdated", playlist.lastUpdated);
                json.put("currentIndex", playlist.getCurrentIndex());
                // org.json's put drops a key whose value is null, so null objects and null item
                // fields are left out, and the opt reads on load return null for them again.
                json.put("options", playlist.options);
                json.put("properties", playlist.properties);
                json.put("settings", playlist.settings);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", array);
                // Left out when null, so the loaded playlist also has no shuffleOrder.
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                out.write(json.toString().getBytes("UTF-8"));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays; a remote playlist entry (.m3u or .pls) becomes the
     * tracks that it lists.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {PENDING, STARTED, RUNNING, FINISHED, CANCELLED}

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String path;
        public String id;
        public String name;
        public String source;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public JSONObject options;
        public JSONObject properties;
        public JSONObject settings;

        public PlaylistExpander(Context context) {
            // Both values come from the context's class: for a.b.MainActivity, id is the full name
            // and name is MainActivity.
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            // Can be called from another thread; the volatile state lets expand's loop see the
            // cancel before its next entry.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Runs on a worker thread: it fetches remote playlists. An entry that can't be fetched
         * stays one item as given; cancel() stops between entries.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are parallel: titles, descriptions and types must each have an entry for
            // every index of files.
            state = ExpanderState.RUNNING;
            items = new ArrayList<>();
            // A cancel keeps the items built so far and leaves the state CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.description = descriptions[i];
                // An unknown type name makes valueOf throw IllegalArgumentException.
                builder.type = AudioItem.Type.valueOf(types[i]);
                List<String[]> tracks = isRemotePlaylist(files[i]) ? fetchTracks(files[i]) : null;
                if (tracks == null || tracks.isEmpty()) {
                    // A failed fetch (null) or a list with no tracks keeps the entry as one item
                    // with its own URI and title.
                    tracks = Collections.singletonList(new String[]{files[i], null});
                }
                // Every track from one entry shares that entry's description and type. For
                // example, an .m3u listing three streams adds three items, and a track without its
                // own title gets titles[i].
                for (String[] track : tracks) {
                    builder.uri = track[0];
                    builder.title = track[1] != null ? track[1] : titles[i];
                    items.add(builder.build());
                }
            }
            // Stamped even after a cancel; build copies it into lastUpdated.
            timestamp = System.currentTimeMillis();
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        /**
         * The tracks (URI, title or null) that a remote .m3u or .pls lists, or null when it can't
         * be fetched.
         */
        private static List<String[]> fetchTracks(String playlistUrl) {
            List<String[]> tracks = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                // This URL is also the base for relative entries, so a line such as "b.mp3"
                // resolves against the playlist's own folder.
                URL base = new URL(playlistUrl);
                connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                // Any status other than 200 gives null, and expand then keeps the entry
                // unexpanded.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // The format is chosen by the extension with the query and fragment removed;
                // anything not ending in .pls is read as M3U.
                boolean pls = playlistUrl.toLowerCase().split("[?#]")[0].endsWith(".pls");
                String title = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (pls) {
                        // FileN=uri and TitleN=title; a title follows its file.
                        if (line.matches("(?i)file\\d+=.*")) {
                            // The prefix is matched in any case, and the value after the first '='
                            // is resolved against the playlist URL.
                            tracks.add(new String[]{new URL(base, line.substring(line.indexOf('=') + 1)).toString(), null});
                        } else if (line.matches("(?i)title\\d+=.*") && !tracks.isEmpty()) {
                            // The title goes to the most recently added file, whatever its number;
                            // a title that comes before any file is dropped.
                            tracks.get(tracks.size() - 1)[1] = line.substring(line.indexOf('=') + 1);
                        }
                    } else if (line.startsWith("#EXTINF:") && line.contains(",")) {
                        // For "#EXTINF:-1,Artist - Song" the title is "Artist - Song", which is
                        // held for the next URI line.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Blank lines and other # lines are skipped; the pending title is used
                        // once and then cleared so it doesn't carry over to later tracks.
                        tracks.add(new String[]{new URL(base, line).toString(), title});
                        title = null;
                    }
                }
                return tracks;
            } catch (IOException e) {
                // A malformed line throws MalformedURLException, which is an IOException, so one
                // bad line makes the whole fetch return null.
                Log.w("Playlist", "unable to fetch " + playlistUrl + ": " + e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            // The expander's path becomes the playlist's audioFolder.
            playlist.audioFolder = path;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.lastUpdated = timestamp;
            playlist.options = options;
            playlist.properties = properties;
            playlist.settings = settings;
            if (items != null) {
                // A new list, so later changes to the expander's list don't change the playlist's;
                // the items themselves are shared.
                playlist.items = new ArrayList<>(items);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A shuffled playlist gets a fresh random order over the copied items.
                playlist.shuffle();
            }
            return playlist;
        }

        public Playlist toPlaylist() {
            return build();
        }
    }
}
