/*
 * Thread-safe, in-memory index from track URL to CacheItem, written to and read from JSON by save
 * and load. Setters create items on demand through obtainItem, and changes to status or the
 * downloaded flag reach statusListener. Giving an item a new file deletes the old one on a
 * FileDeleteTask and reports the result to deleteListener. File names sit in the cache's audio
 * folder, and createItemPath keeps them unique across the disk and the map's own items.
 */
package com.sydetro.billyraycyrus;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URL. Setting anything on a key without an item
 * creates the item. The methods are synchronized: the screens' sync task, the loader, the saver
 * and the updater reach a map from their own threads.
 */
public class AudioCacheMap
{
    /**
     * success is whatever FileDeleteTask reports for that path.
     */
    public interface DeleteListener
    {
        void onDelete(String key, String path, boolean success);
    }

    /** Stands for "no map"; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every status change and every change of an item's downloaded flag. */
    public AudioCacheListener.StatusListener statusListener;
    /** Told when the map has deleted an item's file. */
    public DeleteListener deleteListener;

    /**
     * Guarded by this. Every public access is synchronized, and mergeFrom snapshots the other map
     * under that map's lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers hold the lock, except load, which uses it on a new map no other thread can see yet.
     */
    private CacheItem obtainItem(final String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    /**
     * Called with the lock held; the listener runs on the caller's thread.
     */
    private void notifyStatus(final String key, final CacheItem.Status status)
    {
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized boolean hasItem(final String key)
    {
        // Tells an unknown key from a known item with default values, which getItem cannot do.
        return items.containsKey(key);
    }

    /** The live item, so a reader sees later changes; CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(final String key)
    {
        final CacheItem item = items.get(key);
        // An unknown key creates nothing here, unlike the setters.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(final String key)
    {
        return getItem(key).status;
    }

    /** Only a status that differs from the item's reaches the status listener. */
    public synchronized void setStatus(final String key, final CacheItem.Status status)
    {
        final CacheItem item = obtainItem(key);
        // An enum is compared by reference, so setting the same status twice notifies once.
        if (item.status != status)
        {
            item.status = status;
            notifyStatus(key, status);
        }
    }

    /** True when the item's file has been downloaded completely. */
    public synchronized boolean isCached(final String key)
    {
        return getItem(key).downloaded;
    }

    /**
     * Sets the downloaded flag. A change is reported with the item's status, so the service
     * records it as unsaved even when the status stays the same.
     */
    public synchronized void setFlag(final String key, final boolean downloaded)
    {
        final CacheItem item = obtainItem(key);
        if (item.downloaded != downloaded)
        {
            item.downloaded = downloaded;
            notifyStatus(key, item.status);
        }
    }

    public synchronized void setProgress(final String key, final int progress)
    {
        // Progress and position never reach a listener.
        obtainItem(key).progress = progress;
    }

    public synchronized void setPosition(final String key, final int position)
    {
        obtainItem(key).position = position;
    }

    /** The folder downloads are saved in, inside the app's cache directory. */
    public String getCacheDirectory()
    {
        // Uses the static NetworkUtils.context, which must be set before any path method runs.
        return new File(NetworkUtils.context.getCacheDir(), "audio").getPath();
    }

    /**
     * The path of an item's file. A name that is not a key is taken as a file name in the cache
     * directory, as the screens pass CacheItem.fileName. "" when there is no name.
     */
    public synchronized String getItemPath(final String key)
    {
        final CacheItem item = items.get(key);
        // An item whose fileName is null gives "" below; it does not fall back to the key.
        final String name = item != null ? item.fileName : key;

        if (name == null || name.length() == 0)
            return "";

        // For example, key "a.mp3" with no item gives the path of a.mp3 in the cache's audio
        // folder.
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * A path for a new download of key, named after the URL's last segment. A number is put in
     * front while the name is taken by a file on disk or by another item, as a queued download's
     * file does not exist yet.
     */
    public synchronized String createItemPath(final String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";

        String fileName = name;
        // For example, name "track.mp3" that is taken tries "1_track.mp3", then "2_track.mp3";
        // each prefix is put on the bare name, so they never pile up. The key's own item is
        // skipped, so a track may get back its current name when no file of that name exists.
        for (int n = 1; new File(getCacheDirectory(), fileName).exists() ||
                isFileNameUsed(key, fileName); n++)
            fileName = n + "_" + name;

        return new File(getCacheDirectory(), fileName).getPath();
    }

    private boolean isFileNameUsed(final String key, final String fileName)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName))
                return true;
        }

        return false;
    }

    /**
     * Points the item at a file in the cache directory. A new file replaces the item's old one:
     * the item is no longer cached until its download completes, and an old file still on disk is
     * deleted, reported to the delete listener.
     */
    public synchronized void setItemPath(final String key, final String path)
    {
        final CacheItem item = obtainItem(key);
        // Only the name is kept and the folder is dropped, so path must lie in
        // getCacheDirectory().
        final String fileName = new File(path).getName();

        // The same name changes nothing and keeps the downloaded flag. An item with no file yet
        // always passes, since its null fileName never equals a name.
        if (!fileName.equals(item.fileName))
        {
            // Read before fileName is replaced, so it names the old file.
            final String oldPath = getItemPath(key);
            item.fileName = fileName;
            item.downloaded = false;

            // An item that had no file gives "", and nothing is deleted.
            if (oldPath.length() > 0 && new File(oldPath).exists())
            {
                // Deletion is asynchronous, so the old file may still exist when this method
                // returns. deleteListener is read when the task ends, not now.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                    @Override
                    public void onResult(boolean success)
                    {
                        if (deleteListener != null)
                            deleteListener.onDelete(key, oldPath, success);
                    }
                }).execute(oldPath);
            }
        }
    }

    /**
     * Takes the other map's items for keys this map has no item for, and where only the other's
     * item is downloaded. The items are shared, not copied. Each item taken reaches the status
     * listener, so the merged map counts as changed.
     */
    public synchronized void mergeFrom(final AudioCacheMap other)
    {
        final Map<String, CacheItem> otherItems;
        synchronized (other)
        {
            // The snapshot lets this map iterate while the other map keeps changing under its own
            // lock.
            otherItems = new HashMap<>(other.items);
        }

        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
        {
            final CacheItem item = items.get(entry.getKey());
            // For example, a local item not yet downloaded is replaced by a downloaded one from
            // the other map. When both items are downloaded, the local one stays.
            if (item == null || (entry.getValue().downloaded && !item.downloaded))
            {
                items.put(entry.getKey(), entry.getValue());
                notifyStatus(entry.getKey(), entry.getValue().status);
            }
        }
    }

    /**
     * Writes the map to a file in the app's private files: one JSON object holding, under each
     * key, the item's status, flag, file name and position.
     */
    synchronized void save(final Context context, final String filename) throws IOException
    {
        // Each key maps to an object such as
        // {"status":"DOWNLOADED","downloaded":true,"fileName":"a.mp3","position":0}. Progress is
        // not written, so a loaded item keeps CacheItem's default.
        final JSONObject json = new JSONObject();
        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                final CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("status", item.status.name())
                        .put("downloaded", item.downloaded)
                        .put("fileName", item.fileName)
                        .put("position", item.position));
            }
        }

        catch (JSONException exc)
        {
            // Wrapped so callers handle only IOException.
            throw new IOException(exc);
        }

        Playlist.PlaylistLoader.writeFile(context, filename, json.toString());
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException; a file that does
     * not parse throws JSONException, or IllegalArgumentException for an unknown status.
     */
    static AudioCacheMap load(final Context context, final String filename)
            throws IOException, JSONException
    {
        // The whole file is read into one string and parsed as a single object.
        final JSONObject json = new JSONObject(Playlist.PlaylistLoader.readFile(context, filename));
        // A loaded map has no delete listener and no status listener until its new owner sets
        // them.
        final AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            final String key = keys.next();
            final JSONObject values = json.getJSONObject(key);
            final CacheItem item = map.obtainItem(key);
            // valueOf throws IllegalArgumentException for a name that is not in CacheItem.Status.
            item.status = CacheItem.Status.valueOf(values.getString("status"));
            item.downloaded = values.getBoolean("downloaded");
            item.fileName = values.getString("fileName");
            item.position = values.getInt("position");
        }

        return map;
    }
}
