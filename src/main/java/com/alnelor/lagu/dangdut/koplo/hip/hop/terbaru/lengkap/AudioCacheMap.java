/*
 * Keeps per-track cache records in an access-ordered LinkedHashMap whose removeEldestEntry hook
 * parks entries that push the size past maxEntries in an evicted list. Every mutating method then
 * calls deleteEvicted outside the lock to remove those entries' files under the cache root and
 * report them to the delete listener. Setters create a missing entry through obtain, while readers
 * fall back to CacheItem.empty(). toJson and readJson carry the records to and from the index
 * files the saver and loader handle. The cache root is static and shared by all maps, so paths are
 * built from whatever root is set at that moment.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A thread-safe LRU map from a track's uri to its CacheItem. When it grows past its size, the
 * least recently used entry is dropped and its cached file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    /**
     * With maxEntries 0, anything put into it would be evicted at once, and the setters and merge
     * return early on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Static and volatile: one root serves every map and is visible to the threads that delete
     * files.
     */
    private static volatile String cacheRoot = "";

    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;
    /**
     * Filled under the map's lock by removeEldestEntry and drained by deleteEvicted, so files are
     * deleted only after the lock is released.
     */
    private final List<CacheItem> evicted = new ArrayList<>();

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        // The third argument true makes iteration follow access order, so get and put move an
        // entry to the end and the first entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put; with maxEntries 2, a third distinct key makes size 3, so
                // the eldest entry is queued for file deletion and removed.
                if (size() <= AudioCacheMap.this.maxEntries)
                    return false;
                evicted.add(eldest.getValue());
                return true;
            }
        };
    }

    /** The folder that holds the cached files. */
    public static void setCacheRoot(String dir) {
        // Null becomes the empty string, so getCacheDir never returns null.
        cacheRoot = dir != null ? dir : "";
    }

    /** Adds the entries this map lacks. */
    void merge(AudioCacheMap other) {
        if (other == null || other == this || this == EMPTY)
            return;
        // Copies are taken under the other map's lock and inserted under this one's, so the two
        // locks are never held together and the maps never share CacheItem objects.
        final List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values())
                copies.add(copy(item));
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // Existing entries win: a key present in both maps keeps this map's record.
                // containsKey does not change access order, but each put makes the added copy the
                // most recent entry.
                if (!items.containsKey(item.key))
                    items.put(item.key, item);
            }
        }
        deleteEvicted();
    }

    synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** The entry, or the shared empty one when the key is unknown. */
    synchronized CacheItem getItem(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** Creates the entry if missing and always tells the status listener. */
    void setStatus(String key, CacheItem.CacheState status) {
        if (key == null || this == EMPTY)
            return;
        synchronized (this) {
            // obtain may add an entry and so trigger an eviction; the file deletion and the
            // listener call both happen after the lock is released.
            obtain(key).state = status;
        }
        deleteEvicted();
        // The field is read once into a local, so a concurrent change cannot null it between the
        // check and the call.
        final AudioCacheController.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    void setDownloaded(String key, boolean downloaded) {
        if (key == null || this == EMPTY)
            return;
        synchronized (this) {
            obtain(key).downloaded = downloaded;
        }
        deleteEvicted();
    }

    /** Downloaded and its file is named. */
    synchronized boolean isCached(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // An entry marked downloaded but with a null or empty file name does not count as cached.
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    /** The path of the key's file, or "" when it has none. */
    String getFilePath(String key) {
        final String fileName = getFileName(key);
        if (fileName == null || fileName.length() <= 0)
            return "";
        // With root "/data/cache" and name "a.mp3" this gives "/data/cache/a.mp3".
        return getCacheDir() + "/" + fileName;
    }

    String getCacheDir() {
        return cacheRoot;
    }

    /** A new unique file name that keeps the uri's extension. */
    String makeFileName(String uri) {
        String extension = "";
        final String last = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        if (last != null) {
            final int dot = last.lastIndexOf('.');
            // The extension is kept only when one to five alphanumeric characters follow the last
            // dot: "song.mp3" gives 8 - 4 = 4 and keeps ".mp3", while "x.longext" (9 - 1 = 8) or
            // "a.b-c" keep nothing.
            if (dot >= 0 && last.length() - dot <= 6 && last.substring(dot + 1).matches("[A-Za-z0-9]+"))
                extension = last.substring(dot);
        }
        // A random UUID keeps new names apart from the other cached files.
        return UUID.randomUUID().toString() + extension;
    }

    void setFileName(String key, String fileName) {
        if (key == null || this == EMPTY)
            return;
        synchronized (this) {
            obtain(key).fileName = fileName;
        }
        deleteEvicted();
    }

    synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** The state plus the download percent. */
    void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        // Progress and position change only entries that already exist, and unlike the other
        // setters they never create an entry or evict one.
        if (hasItem(key))
            items.get(key).progress = progress;
    }

    /** Remembers a playback position (ms) for an entry the map holds. */
    synchronized void setPosition(String key, int positionMs) {
        if (hasItem(key))
            items.get(key).position = positionMs;
    }

    /** The entries, least recently used first, as saved by AudioCacheSaver. */
    synchronized String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        // Re-inserting the entries in this order through readJson restores the same recency order;
        // progress is not written.
        for (CacheItem item : items.values()) {
            final JSONObject entry = new JSONObject();
            entry.put("key", item.key);
            entry.put("fileName", item.fileName != null ? item.fileName : JSONObject.NULL);
            entry.put("downloaded", item.downloaded);
            // A null state is saved as NONE.
            entry.put("state", item.state != null ? item.state.name() : CacheItem.CacheState.NONE.name());
            entry.put("position", item.position);
            array.put(entry);
        }
        return array.toString();
    }

    /** Adds the entries of a saved index, as read by AudioCacheLoader. */
    void readJson(String json) throws JSONException {
        final JSONArray array = new JSONArray(json);
        synchronized (this) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject entry = array.getJSONObject(i);
                // A repeated key updates the same entry, with later values winning. A missing key
                // makes getString throw JSONException, which ends the read and keeps the entries
                // added so far.
                final CacheItem item = obtain(entry.getString("key"));
                item.fileName = entry.isNull("fileName") ? null : entry.getString("fileName");
                // optBoolean and optInt give false and 0 for missing fields.
                item.downloaded = entry.optBoolean("downloaded");
                try {
                    // An unknown state name, or the empty string optString returns for a missing
                    // one, makes valueOf throw, and the entry falls back to NONE.
                    item.state = CacheItem.CacheState.valueOf(entry.optString("state"));
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                item.position = entry.optInt("position");
            }
        }
        deleteEvicted();
    }

    /**
     * Callers hold the lock; the put here is what can push the map over its size and queue an
     * eviction.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies every field, including progress, which toJson leaves out.
     */
    private static CacheItem copy(CacheItem item) {
        final CacheItem copy = new CacheItem(item.key);
        copy.fileName = item.fileName;
        copy.downloaded = item.downloaded;
        copy.state = item.state;
        copy.position = item.position;
        copy.progress = item.progress;
        return copy;
    }

    /** Deletes the files of entries dropped for size, outside the lock, and reports each. */
    private void deleteEvicted() {
        final List<CacheItem> dropped;
        synchronized (this) {
            if (evicted.isEmpty())
                return;
            // Copying and clearing under the lock hands each dropped entry to exactly one caller,
            // even when several threads call this at once.
            dropped = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (CacheItem item : dropped) {
            if (item.fileName == null || item.fileName.length() <= 0)
                continue;
            final File file = new File(getCacheDir(), item.fileName);
            // Entries without a file name, or whose file is already gone, are skipped silently;
            // the listener hears only of actual delete attempts, with success false when
            // File.delete fails.
            if (!file.exists())
                continue;
            final boolean success = file.delete();
            final DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleted(item.key, file.getPath(), success);
        }
    }
}
