/*
 * Keeps per-URL download state in an access-ordered LinkedHashMap capped at a fixed capacity.
 * Every get, including the one in getOrCreate, refreshes an entry, and trim evicts from the head,
 * handing downloaded files to FileDeleter. toJson and putJson define the saved-file format used by
 * AudioCacheSaver and AudioCacheLoader, and merge copies entries between maps. The file directory
 * is a static field shared by all maps, so paths are rebuilt from it each time they are read.
 */
package com.valtavel.khaled.elrrashed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries by URL, least recently used first. Past its capacity the map drops the least
 * recently used entries and deletes their downloaded files. Every method locks the map, so the
 * screen's background task may call it too; listeners are called outside the lock.
 */
public class AudioCacheMap {

    /** Stands for "no map"; AudioCacheService replaces it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The directory of the downloaded files, shared by every map. AudioCacheService sets it in
     * onCreate; the saved cache files hold only the entries, not this path.
     */
    public static String directory = "";

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Volatile, so a listener set from one thread is seen by callers on other threads without
     * taking the lock.
     */
    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    private final int capacity;
    /** Access-ordered, so the first entry is the least recently used one. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * A capacity of 0 or less keeps nothing: every entry added is removed again by the next trim.
     */
    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Adds the entries of other whose URLs this map does not hold.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so two maps merging into each other never hold both locks at once.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            // Existing entries win. The copied CacheItem objects are the same instances, so a
            // later change made through either map shows in both.
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
            trim();
        }
    }

    /** NONE when the URL has no entry. */
    public synchronized CacheItem.Status getStatus(String url) {
        // items.get counts as an access, so reading a status also moves the entry to the most
        // recently used end.
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** The entry itself, or CacheItem.empty() when the URL has none. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String url) {
        // containsKey does not touch the access order, unlike get.
        return items.containsKey(url);
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        getOrCreate(url).downloaded = downloaded;
    }

    /**
     * Creates the entry when missing. A different status is passed to statusListener.
     */
    public void setStatus(String url, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(url);
            changed = item.status != status;
            item.status = status;
        }
        // The listener is copied to a local and called after the lock is released, so a listener
        // that calls back into the map cannot block on it.
        StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(url, status);
    }

    public synchronized void setProgress(String url, int progress) {
        getOrCreate(url).progress = progress;
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        // Each call takes its own lock, so another thread may see the new progress before the new
        // status.
        setProgress(url, progress);
        setStatus(url, status);
    }

    /** Sets the playback position (ms) to resume the URL from. */
    public synchronized void setPosition(String url, int position) {
        getOrCreate(url).position = position;
    }

    public String getDirectory() {
        return directory;
    }

    /** The directory joined with the URL's file name; "" when the URL has no file name. */
    public synchronized String getPath(String url) {
        String fileName = getFileName(url);
        // Example: directory "/data/cache" and file name "a.mp3" give "/data/cache/a.mp3".
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    /** "" when the URL has no entry. */
    public synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFileName(String url, String fileName) {
        getOrCreate(url).fileName = fileName;
    }

    /**
     * A file name made of the URL's last path segment (query and fragment left off) with unsafe
     * characters replaced by '_', then '_' and the URL's hash, then the segment's extension. For
     * example "http://host/a/My song.mp3?x=1" gives "My_song_1b2c3d4e.mp3".
     */
    public String createFileName(String url) {
        String name = url;
        int end = name.indexOf('#');
        if (end >= 0) name = name.substring(0, end);
        end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name with only a leading dot, such as ".mp3", whole, with no extension.
        if (dot > 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        // Only the base is cut to 40 characters; the hash and the extension are always appended in
        // full.
        if (name.length() > 40) name = name.substring(0, 40);
        // %08x prints the int hash as eight hex digits; a negative hash prints as its
        // two's-complement value.
        return name + "_" + String.format("%08x", url.hashCode()) + extension;
    }

    /**
     * The entries, least recently used first, as a JSON array of objects with the URL ("key") and
     * the entry's fields.
     */
    synchronized JSONArray toJson() throws JSONException {
        // Iterating entrySet does not change the access order, so the array lists entries least
        // recently used first, and putJson restores that order by inserting in sequence.
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("position", item.position));
        }
        return entries;
    }

    /**
     * Adds the entries written by toJson, replacing entries with the same URL.
     */
    synchronized void putJson(JSONArray entries) throws JSONException {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject object = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.downloaded = object.getBoolean("downloaded");
            item.fileName = object.getString("fileName");
            // valueOf throws IllegalArgumentException for a name not in CacheItem.Status; the
            // entries put before that one stay in the map.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            item.position = object.getInt("position");
            items.put(object.getString("key"), item);
        }
        // Trimming once at the end keeps the most recently written entries when the file holds
        // more than the capacity, evicting older existing entries first.
        trim();
    }

    private CacheItem getOrCreate(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            // The new entry sits at the most recently used end, so trim evicts older entries
            // before it.
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used entries past the capacity. The file of a dropped downloaded
     * entry is deleted by a FileDeleter, which tells deleteListener the result.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Walks from the least recently used end; removing through the iterator keeps the
        // iteration valid.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            final String key = entry.getKey();
            CacheItem item = entry.getValue();
            iterator.remove();
            // Entries never downloaded, or with no file name, are dropped without touching the
            // disk.
            if (item.downloaded && item.fileName.length() > 0) {
                // The path is captured now because the callback runs later, after the entry is
                // gone.
                final String path = getDirectory() + "/" + item.fileName;
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // The listener is read when the deletion completes, so the one in place at
                        // that time is told, not the one at eviction.
                        DeleteListener listener = deleteListener;
                        if (listener != null)
                            listener.onFileDeleted(key, path, success);
                    }
                }).execute(path);
            }
        }
    }
}
