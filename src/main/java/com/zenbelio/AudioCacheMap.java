package com.zenbelio;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by the track's uri. Reads go straight to a
 * ConcurrentHashMap; changes are made under the map's lock, and the listener is called after it,
 * only when something really changed.
 *
 * On disk it is one JSON object with one member per key:
 * {"http://host/a1.mp3":{"state":"DOWNLOADED","pinned":true,"path":"a1.mp3","progress":0}}
 * "path" is left out when the entry has none. The file is UTF-8, in the app's private files folder.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String fileId, String toPath, boolean respondToIntent);
    }

    public static final AudioCacheMap empty = new AudioCacheMap(null); //Shared empty map, compared by reference

    public volatile AudioCacheInterface.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(String key)
    {
        return key != null && items.containsKey(key);
    }

    /**
     * Tracked, pinned and with a file name; whether the file exists is not checked here.
     */
    public boolean isCached(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        if (item == null || !item.pinned) return false;
        String path = item.path;
        return path != null && path.length() > 0;
    }

    public CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    /**
     * The stored entry itself, or a new empty item for an unknown key.
     */
    public CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Creates the entry when missing. A new entry or a different state calls statusListener.
     */
    public void setStatus(String key, CacheItem.CacheState state)
    {
        if (key == null || state == null) return;
        boolean changed;
        synchronized (this)
        {
            CacheItem item = items.get(key);
            changed = (item == null || item.state != state);
            if (item == null) item = track(key);
            item.state = state;
        }
        if (changed) notifyStatus(key, state);
    }

    /**
     * Creates the entry when missing. A new entry or a different value calls statusListener with
     * the entry's state.
     */
    public void setPinned(String key, boolean pinned)
    {
        if (key == null) return;
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this)
        {
            CacheItem item = items.get(key);
            changed = (item == null || item.pinned != pinned);
            if (item == null) item = track(key);
            item.pinned = pinned;
            state = item.state;
        }
        if (changed) notifyStatus(key, state);
    }

    /**
     * Stores a playback position in ms. Creates the entry when missing. A new entry or a different
     * value calls statusListener with the entry's state.
     */
    public void setProgress(String key, int progress)
    {
        if (key == null) return;
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this)
        {
            CacheItem item = items.get(key);
            changed = (item == null || item.progress != progress);
            if (item == null) item = track(key);
            item.progress = progress;
            state = item.state;
        }
        if (changed) notifyStatus(key, state);
    }

    /**
     * Sets the file name of the entry, creating it when missing. statusListener is not called.
     */
    public synchronized void addTracking(String key, String name)
    {
        if (key == null) return;
        CacheItem item = items.get(key);
        if (item == null) item = track(key);
        item.path = name;
    }

    /**
     * Full path of the entry's file, or "" when the key has no file name.
     */
    public String getCachedPath(String key)
    {
        String path = getItem(key).path;
        if (path == null || path.length() == 0) return "";
        return getCachePath() + "/" + path;
    }

    public String getCachePath()
    {
        return CacheSettings.getCacheDir().getAbsolutePath();
    }

    /**
     * A file name for the key's download: the url's last path segment with characters other than
     * letters, digits, '.', '-' and '_' replaced by '_', and "_1", "_2"... added before the
     * extension while another key's entry uses the name or a file of that name is in the cache
     * folder.
     * For example "http://host/show/Ep%201.mp3?x=1" gives "Ep_1.mp3".
     */
    public synchronized String generateFileName(String key)
    {
        String name = (key != null) ? Uri.parse(key).getLastPathSegment() : null;
        if (name == null) name = "";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0)
        {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        if (name.length() > 64) name = name.substring(0, 64);
        if (name.replace(".", "").length() == 0) name = "audio"; //Keeps the name from being empty or a dot name
        String candidate = name + extension;
        File dir = CacheSettings.getCacheDir();
        for (int n = 1; isNameUsed(candidate, key) || new File(dir, candidate).exists(); n++) candidate = name + "_" + n + extension;
        return candidate;
    }

    private boolean isNameUsed(String name, String key)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (name.equals(entry.getValue().path) && !entry.getKey().equals(key)) return true;
        }
        return false;
    }

    /**
     * Copies every entry of newer into this map, replacing entries with the same key.
     * statusListener is not called.
     */
    public synchronized void merge(AudioCacheMap newer)
    {
        if (newer == null || newer == this) return;
        for (Map.Entry<String, CacheItem> entry : newer.items.entrySet())
        {
            CacheItem from = entry.getValue();
            CacheItem copy = new CacheItem();
            copy.state = from.state;
            copy.pinned = from.pinned;
            copy.path = from.path;
            copy.progress = from.progress;
            items.put(entry.getKey(), copy);
        }
    }

    /**
     * Reads the map from the app's private file; FileNotFoundException when there is none,
     * JSONException when its contents are not a cache map.
     */
    public static AudioCacheMap readFrom(Context context, String filename) throws IOException, JSONException
    {
        StringBuilder text = new StringBuilder();
        FileInputStream in = context.openFileInput(filename);
        try
        {
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) > 0) text.append(buffer, 0, count);
        }
        finally
        {
            in.close();
        }
        JSONObject json = new JSONObject(text.toString());
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            try
            {
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            }
            catch (IllegalArgumentException ex)
            {
                throw new JSONException("Unknown state for " + key);
            }
            item.pinned = entry.optBoolean("pinned", false);
            item.path = entry.has("path") ? entry.getString("path") : null;
            item.progress = entry.optInt("progress", 0);
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file, replacing what was there.
     */
    public void writeTo(Context context, String filename) throws IOException
    {
        String text;
        synchronized (this)
        {
            JSONObject json = new JSONObject();
            try
            {
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                    CacheItem item = entry.getValue();
                    JSONObject value = new JSONObject();
                    value.put("state", item.state.name());
                    value.put("pinned", item.pinned);
                    if (item.path != null) value.put("path", item.path);
                    value.put("progress", item.progress);
                    json.put(entry.getKey(), value);
                }
            }
            catch (JSONException ex)
            {
                throw new IOException(ex.toString());
            }
            text = json.toString();
        }
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            out.write(text.getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    private CacheItem track(String key)
    {
        CacheItem item = new CacheItem();
        items.put(key, item);
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state)
    {
        AudioCacheInterface.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }
}
