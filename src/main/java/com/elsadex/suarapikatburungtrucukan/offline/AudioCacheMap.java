package com.elsadex.suarapikatburungtrucukan.offline;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by audio URI, and the folder the downloads go to.
 * Setters create a missing entry. The map is used from the main thread and from background tasks,
 * so every method is synchronized. It travels between the services as JSON, in a Parcel and in
 * the cache file alike; the status listener does not travel.
 */
public class AudioCacheMap implements RequestTask, Parcelable {
    // The cache folder lies in the app's own folder on the shared storage
    private static final String CACHE_FOLDER = "Android/data/com.elsadex.suarapikatburungtrucukan.offline/cache/audio";

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final String cachePath;
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private RequestTask.StatusListener listener;

    public AudioCacheMap() {
        this(new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath());
    }

    private AudioCacheMap(String cachePath) {
        this.cachePath = cachePath;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null && item.available;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public synchronized String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    /**
     * The same URI always gets the same file: a name-based UUID of the URI, keeping the extension
     * of the URI's last segment.
     */
    @Override
    public String generatePath(String fromUri) {
        final String segment = Uri.parse(fromUri).getLastPathSegment();
        final int dot = segment != null ? segment.lastIndexOf('.') : -1;
        final String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(cachePath, dot >= 0 ? name + segment.substring(dot) : name).getPath();
    }

    @Override
    public synchronized void setListener(RequestTask.StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        entry(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    /**
     * The listener hears of a status only when it changes.
     */
    @Override
    public synchronized void setStatus(String fromUri, CacheItem.CacheState status) {
        final CacheItem item = entry(fromUri);
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public synchronized void setPath(String fromUri, String path) {
        entry(fromUri).path = path;
    }

    @Override
    public synchronized void setAvailable(String fromUri, boolean available) {
        entry(fromUri).available = available;
    }

    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    final synchronized String toJson() throws JSONException {
        final JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            final JSONObject entry = new JSONObject();
            entry.put("uri", e.getKey());
            // A running download does not outlive the service, so it is stored as queued again
            entry.put("state", (item.state == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : item.state).name());
            entry.put("available", item.available);
            entry.put("path", item.path);
            entry.put("progress", item.progress);
            entries.put(entry);
        }
        return new JSONObject().put("cachePath", cachePath).put("items", entries).toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        final JSONObject json = new JSONObject(text);
        final AudioCacheMap map = new AudioCacheMap(json.getString("cachePath"));
        final JSONArray entries = json.getJSONArray("items");
        for (int i = 0; i < entries.length(); i++) {
            final JSONObject entry = entries.getJSONObject(i);
            final CacheItem item = map.entry(entry.getString("uri"));
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.available = entry.getBoolean("available");
            item.path = entry.getString("path");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return fromJson(source.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
