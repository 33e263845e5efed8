/*
 * Keeps download records by URI in an access-ordered LinkedHashMap bounded by a capacity, dropping
 * the least recently used records and deleting their files. Records are created only on writes,
 * through record(), which evicts at once; lookups of absent URIs return a shared empty record
 * instead. The whole map is saved as one JSON object keyed by URI and read back with the default
 * cache size. merge lets another map's records override this one's.
 */
package com.cydevia.laguharrisj;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by URI, least recently used first. Past its capacity the oldest records go
 * and their files are deleted.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    /**
     * With capacity 0, every record added is evicted straight away, so this map stays empty and
     * writes to it land on detached records.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheManager.CacheStatusListener statusListener;
    public FileDeleteListener deleteListener;
    private final int capacity;
    /**
     * Passing true orders entries by access: get and put move a URI to the end, so iteration
     * starts at the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        // containsKey is not an access, so a check does not refresh a record's place in the
        // eviction order.
        return uri != null && items.containsKey(uri);
    }

    /**
     * The record, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // An absent or null URI yields the shared empty record, so a lookup never adds an entry.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * A new record is appended as the newest, so the eviction that follows removes older records
     * first; only with capacity 0 does it remove the new one too.
     */
    private synchronized CacheItem record(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            evict();
        }
        return item;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        record(uri).status = status;
        // Read once into a local, so the check and the call see the same listener even if the
        // field changes in between; the listener runs outside the map's lock.
        AudioCacheManager.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setProgress(String uri, int progress) {
        record(uri).progress = progress;
    }

    public void setProgress(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public void setCached(String uri, boolean cached) {
        // isCached reads back the same pinned flag that this sets.
        record(uri).pinned = cached;
    }

    public boolean isCached(String uri) {
        return getItem(uri).pinned;
    }

    /**
     * The record's file in getDirectory(), or "" when it has none.
     */
    public String getFilePath(String uri) {
        String name = getFileName(uri);
        // A record without a file name gives "" rather than the bare directory path.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public void setFilePath(String uri, String path) {
        // Only the last path element is stored, and getFilePath always resolves it against
        // getDirectory().
        record(uri).fileName = new File(path).getName();
    }

    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * A new file in getDirectory() for the URI, with the URI's extension.
     */
    public String createFilePath(String uri) {
        String name = uri.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + System.currentTimeMillis() + extension).getPath();
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cydevia.laguharrisj/files/AudioCache").getPath();
    }

    /**
     * Takes in the other map's records; where both have a URI, the other's record wins.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held at once and two opposite merges cannot block each other.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll counts existing URIs as accesses, so merged records become the most recent
            // and outlast this map's older records in the eviction that follows.
            items.putAll(copy);
            evict();
        }
    }

    private void evict() {
        // Removes from the oldest end until the size fits. Example: with capacity 2 holding A and
        // B, adding C removes A. A missing file counts as deleted. The delete listener hears of
        // each removed record that had a file name, with whether deletion succeeded.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            if (entry.getValue().fileName.length() > 0) {
                File file = new File(getDirectory(), entry.getValue().fileName);
                boolean deleted = !file.exists() || file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Reads the map saved in the app's private file name.
     */
    static AudioCacheMap read(Context context, String name) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(name))) {
            byte[] buffer = new byte[4096];
            // Collects every byte before decoding, so multi-byte UTF-8 characters split across
            // buffer reads stay intact.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            // No delete listener: if the file holds more records than the default size, record()
            // evicts during loading and deletes those files without telling anyone.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject o = json.getJSONObject(uri);
                CacheItem item = map.record(uri);
                item.fileName = o.getString("fileName");
                // An unknown status name throws IllegalArgumentException and a missing key throws
                // JSONException; both leave as IOException.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.pinned = o.getBoolean("pinned");
                item.progress = o.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Synchronized so records cannot change mid-iteration; iterating entrySet does not alter the
     * access order.
     */
    synchronized void write(Context context, String name) throws IOException {
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // The keys must match the ones read() expects.
                json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("status", item.status.name())
                        .put("pinned", item.pinned).put("progress", item.progress));
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
