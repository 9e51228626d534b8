/*
 * Keeps one cache file's items in an access-ordered LinkedHashMap bounded by capacity. Every get
 * or put moves a key to the most recent end, and a put past capacity moves the eldest entry into
 * evicted. Mutators change items while holding the map's lock, then, with the lock released, call
 * afterChange, which reports status changes and deletes the files of dropped downloaded items.
 * writeTo and readFrom define the binary form that AudioCacheSaver and AudioCacheLoader store, and
 * item file names come from a SHA-256 of the key.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL, least recently used first. All access is synchronized
 * because the saver, loader and updater services use maps on their worker threads. Listeners are
 * called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onFileDeleted(String key, String encodedFilePath, boolean success);
    }

    private static final int FORMAT_VERSION = 1;

    // Holds nothing: every item put into it is dropped at once
    public static final AudioCacheMap empty = new AudioCacheMap(0, null);

    /**
     * Each listener is read once into a local in afterChange, so a concurrent reset to null
     * between the check and the call cannot cause a NullPointerException.
     */
    public volatile StatusListener.StatusCallback statusListener;
    public volatile DeleteResultListener deleteListener;

    /**
     * Maximum number of items. With 0, every put drops the item it just added.
     */
    private final int capacity;
    // Items dropped for capacity whose files are still to be deleted
    private final ArrayList<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
    /**
     * Access-ordered because the third constructor argument is true, so iteration runs from least
     * to most recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs inside each put that adds a key, and always under this map's lock, since
                // every caller of put holds it. One excess entry is removed per put.
                if (size() > AudioCacheMap.this.capacity) {
                    // Copied into a standalone entry, because the map's own entry is removed once
                    // this returns true.
                    evicted.add(new AbstractMap.SimpleEntry<String, CacheItem>(eldest));
                    return true;
                }
                return false;
            }
        };
    }

    // The cache folder on external storage; needs no Context
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    // A file in the cache folder named by the SHA-256 of the URL, ending in the item's extension
    public String getFilePath(String key) {
        // A null key gives "" instead of a path.
        return key != null ? filePath(key, getExtension(key)) : "";
    }

    private String filePath(String key, String extension) {
        try {
            StringBuilder name = new StringBuilder();
            // getBytes("UTF-8") declares UnsupportedEncodingException, which is an IOException, so
            // IOException is caught below.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"))) {
                // b & 0xff keeps negative bytes positive, so -1 prints as ff. The 32 digest bytes
                // give a 64-character name, followed by the extension, for example .mp3.
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(getFolder(), name + extension).getAbsolutePath();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // The extension of the URL path's file name (".mp3"), "" when it has none
    public String createExtension(String url) {
        // Query and fragment are not part of the last path segment, so a segment song.MP3 gives
        // .MP3 whatever follows it in the URL.
        String name = url == null ? null : Uri.parse(url).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // dot > 0 rejects names like .hidden, and the suffix must be 1 to 10 letters or digits. So
        // song. and a.b-c give "", while archive.tar.gz gives .gz.
        if (dot > 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,10}")) {
            return name.substring(dot);
        }
        return "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() and, unlike the setters, does not add the key.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // Unknown keys read as READY, the same status readFrom uses for unrecognized names.
        return item != null ? item.status : CacheItem.Status.READY;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getExtension(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.extension : "";
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // Compared before the write, so setting the status an item already has adds no
            // listener call.
            changed = item.status != status;
            item.status = status;
        }
        // afterChange runs even without a change, because item(key) may have added the key and
        // evicted another item.
        afterChange(changed ? key : null, status);
    }

    public void setStatusCode(String key, int code, CacheItem.Status status) {
        synchronized (this) {
            // The code is written before setStatus runs, so a listener hearing the new status can
            // already read it.
            item(key).statusCode = code;
        }
        setStatus(key, status);
    }

    public void setAttribute(String key, int attribute) {
        synchronized (this) {
            item(key).attribute = attribute;
        }
        // No status callback here, but afterChange still deletes the files of any item that
        // item(key) evicted.
        afterChange(null, null);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            item(key).downloaded = downloaded;
        }
        afterChange(null, null);
    }

    public void setExtension(String key, String extension) {
        synchronized (this) {
            // null is stored as "" because writeTo writes the extension with writeUTF, which would
            // throw on null.
            item(key).extension = extension != null ? extension : "";
        }
        afterChange(null, null);
    }

    // Copies every item of other into this map, replacing items with the same key
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // Snapshots other while holding its lock and releases that lock before taking this one, so
        // two maps merging into each other never hold both locks at once.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each put moves the key to the recent end. Merged items therefore end up most
                // recent, in other's order, and may evict this map's older items.
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
        afterChange(null, null);
    }

    // Writes the items, least recently used first, so that reading keeps their order
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: version, count, then for each item its key, status name, downloaded flag,
        // extension, attribute and status code. readFrom reads them in the same order.
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        // Iterating entrySet does not count as access, so writing leaves the order unchanged.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
            // encoded bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.extension);
            out.writeInt(item.attribute);
            out.writeInt(item.statusCode);
        }
        out.flush();
    }

    // Adds the items written by writeTo
    public void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // The version is checked before locking, so any other value fails without changing the
        // map.
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file format");
        }
        synchronized (this) {
            // Items already in the map stay, and a key read from the file replaces the stored
            // item. A truncated file throws EOFException with the earlier items already added.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unrecognized status name loads as READY instead of failing the whole
                    // file.
                    item.status = CacheItem.Status.READY;
                }
                item.downloaded = in.readBoolean();
                item.extension = in.readUTF();
                item.attribute = in.readInt();
                item.statusCode = in.readInt();
                // Putting items in file order rebuilds the saved order. Beyond capacity, the
                // earliest and least recent items are the ones dropped.
                items.put(key, item);
            }
        }
        afterChange(null, null);
    }

    // The item for key, added when missing (which may drop the least recently used one)
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // With capacity 0, this put drops the new item at once, so callers then change a
            // detached item. That is how empty ignores every write.
            items.put(key, item);
        }
        return item;
    }

    // Reports a status change, then deletes the files of dropped items and reports each delete
    private void afterChange(String changedKey, CacheItem.Status status) {
        StatusListener.StatusCallback listener = statusListener;
        // The listener runs first and outside the lock, so it may call back into this map.
        if (changedKey != null && listener != null) {
            listener.onStatusChanged(changedKey, status);
        }

        ArrayList<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            // Nothing was evicted, which is where most calls end.
            if (evicted.isEmpty()) {
                return;
            }
            // Taken and cleared under the lock, so each dropped entry is handled by one caller
            // only.
            dropped = new ArrayList<Map.Entry<String, CacheItem>>(evicted);
            evicted.clear();
        }
        for (Map.Entry<String, CacheItem> entry : dropped) {
            // Only downloaded items have a file to delete. The path uses the extension stored in
            // the dropped item.
            if (entry.getValue().downloaded) {
                String path = filePath(entry.getKey(), entry.getValue().extension);
                File file = new File(path);
                // A file that is already gone counts as deleted.
                boolean success = file.delete() || !file.exists();
                DeleteResultListener onDelete = deleteListener;
                if (onDelete != null) {
                    onDelete.onFileDeleted(entry.getKey(), path, success);
                }
            }
        }
    }
}
