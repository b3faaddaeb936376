package com.welneto.bhagavatam.hindi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's entries by URI. The loader, saver and updater use a map on their worker threads
 * while the service changes it on the main thread, so the entries are kept in a concurrent map.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheController.StatusListener statusListener;
    DeleteListener deleteListener;

    private final ConcurrentHashMap<String,CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    void mergeFrom(AudioCacheMap other)
    {
        items.putAll(other.items);
    }

    boolean containsItem(String key)
    {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    boolean isCached(String key)
    {
        return getItem(key).pinned;
    }

    /**
     * The entry's path for a key; any other argument is a stored path, returned as it is when
     * absolute and otherwise taken as relative to the cache directory.
     */
    String getFilePath(String keyOrPath)
    {
        if (containsItem(keyOrPath)) {
            return items.get(keyOrPath).fileName;
        }
        if (new File(keyOrPath).isAbsolute()) {
            return keyOrPath;
        }
        return new File(getDirectory(), keyOrPath).getPath();
    }

    void setFlag(String key, boolean flag)
    {
        putIfAbsent(key).pinned = flag;
    }

    void setStatus(String key, CacheItem.CacheState status)
    {
        putIfAbsent(key).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setProgress(String key, int progress)
    {
        putIfAbsent(key).progress = progress;
    }

    CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.welneto.bhagavatam.hindi/files/audio_cache").getPath();
    }

    /**
     * The file a download of key is written to: the URL's last path segment, prefixed with the
     * key's hash so that equal names from different URLs do not meet.
     */
    String getTempPath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    void setFilePath(String key, String path)
    {
        putIfAbsent(key).fileName = path;
    }

    private CacheItem putIfAbsent(String key)
    {
        CacheItem item = new CacheItem();
        CacheItem existing = items.putIfAbsent(key, item);
        return (existing != null) ? existing : item;
    }

    /**
     * Reads the entries of a cache file in the app's private files. Throws FileNotFoundException
     * when there is no such file.
     */
    void load(Context context, String fileName) throws IOException, JSONException
    {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        } finally {
            reader.close();
        }
        JSONArray entries = new JSONObject(text.toString()).getJSONArray("items");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.fileName = entry.getString("fileName");
            // A record marked cached loses the mark when its file is gone
            item.pinned = entry.getBoolean("pinned") && item.fileName.length() > 0
                    && new File(getFilePath(item.fileName)).exists();
            item.progress = entry.getInt("progress");
            items.put(entry.getString("key"), item);
        }
    }

    /**
     * Writes the entries to a cache file in the app's private files.
     */
    void save(Context context, String fileName) throws IOException, JSONException
    {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String,CacheItem> item : items.entrySet()) {
            JSONObject entry = new JSONObject();
            entry.put("key", item.getKey());
            entry.put("pinned", item.getValue().pinned);
            entry.put("state", item.getValue().state.name());
            entry.put("fileName", item.getValue().fileName);
            entry.put("progress", item.getValue().progress);
            entries.put(entry);
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(new JSONObject().put("items", entries).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
