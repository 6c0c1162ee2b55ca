/*
 * Every change goes through itemFor, which creates a blank CacheItem on first touch, so a setter
 * called on an unknown url adds an entry. Reads hand out copies (getItem) or plain strings, while
 * setters change the stored item in place. File deletions run on FileDeleteTask and report back
 * later through deleteListener, so onDelete can arrive after the setter has returned. The
 * ConcurrentHashMap lets the map be read and written from different threads.
 */
package com.belvodor.lagudidikempotlengkap;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map of the cached tracks: url -> CacheItem. Status changes are told to statusListener; a cached
 * file that an entry drops (a new path, or a merge) is deleted and the outcome told to
 * deleteListener. Saved as a JSON array of its items in an app-private file.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String url, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The app's cache folder, where downloads go. Set once through init.
    private static String directory = "";

    /**
     * Keyed by url, and the stored CacheItem's url always equals its key, as itemFor, merge and
     * fromJson all store it that way.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * Read when a deletion finishes, not when it starts, so the listener in place at that later
     * moment is the one told.
     */
    public DeleteListener deleteListener;

    public StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Must run before newPath, which builds its names under this folder.
     */
    public static void init(Context context) {
        directory = context.getCacheDir().getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    // The map holds an entry for the url, whatever its status, with or without a path.
    public boolean isInCache(String url) {
        return url != null && items.containsKey(url);
    }

    // The map already knows the url.
    public boolean isAvailable(String url) {
        return isInCache(url);
    }

    public String getCachedPath(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        // No entry and an entry with a null path both give the empty string rather than null.
        return (item != null && item.path != null) ? item.path : "";
    }

    // A copy of the entry, or CacheItem.empty() for an unknown url.
    public CacheItem getItem(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        // Callers may change the copy freely; the stored entry changes only through the setters.
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    // The listener hears only real changes.
    public void setStatus(String url, CacheItem.Status status) {
        if (url == null) return;

        CacheItem item = itemFor(url);

        // itemFor creates the entry before this test, so even a status that needs no change leaves
        // a new entry behind; setting DOWNLOADED twice notifies once.
        if (item.status != status) {
            item.status = status;
            notifyStatus(url, status);
        }
    }

    // Pins the entry (keeps it in the cache) or unpins it. Listeners are not told.
    public void setFlag(String url, boolean flag) {
        if (url == null) return;

        itemFor(url).pinned = flag;
    }

    public void setProgress(String url, int progress) {
        if (url == null) return;

        // Stored as given, with no range check, and listeners are not told.
        itemFor(url).progress = progress;
    }

    // The file of the previous path, if another one, is deleted.
    public void setPath(String url, String path) {
        if (url == null) return;

        CacheItem item = itemFor(url);
        // A null path is stored as empty, so getCachedPath and dropFile see one form for no file.
        String newPath = (path != null) ? path : "";

        // Runs before the field is overwritten because dropFile needs the old value; an equal path
        // deletes nothing.
        dropFile(url, item.path, newPath);

        item.path = newPath;
    }

    // A fresh file name in the cache folder, keeping the extension of the url.
    public String newPath(String url) {
        // Example: a url ending in song.mp3 gives extension mp3 and a name such as a random UUID
        // plus .mp3; a url with no usable extension gives a bare UUID name.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        String name = UUID.randomUUID().toString() +
            ((extension != null && extension.length() > 0) ? "." + extension : "");

        return new File(getDirectory(), name).getPath();
    }

    /**
     * Folds other's entries into this map. Where both know a url, other's entry wins, but keeps
     * this map's path and pin when it has no path itself; a file only the losing entry named is
     * deleted.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;

        for (CacheItem item : other.items.values()) {
            // A copy, so the source map's items are never shared with this one.
            CacheItem next = new CacheItem(item);
            CacheItem mine = items.get(item.url);

            if (mine != null) {
                // Example: this map has /c/a.mp3 pinned, and other has the same url DOWNLOADING
                // with no path; the result keeps other's status and progress but /c/a.mp3 and the
                // pin.
                if (next.path == null || next.path.length() <= 0) {
                    next.path = mine.path;
                    next.pinned = mine.pinned;
                } else {
                    // Both entries have paths, so this map's file is deleted unless it is the same
                    // path.
                    dropFile(item.url, mine.path, next.path);
                }
            }

            items.put(item.url, next);

            // An unknown url counts as NONE, so a merged-in NONE entry raises no status event.
            if (next.status != ((mine != null) ? mine.status : CacheItem.Status.NONE)) {
                notifyStatus(item.url, next.status);
            }
        }
    }

    /**
     * A null path makes put drop the key, and fromJson's optString then restores it as empty.
     */
    public String toJson() throws JSONException {
        JSONArray array = new JSONArray();

        for (CacheItem item : items.values()) {
            JSONObject object = new JSONObject();

            object.put("url", item.url);
            object.put("path", item.path);
            object.put("status", item.status.name());
            object.put("pinned", item.pinned);
            object.put("progress", item.progress);

            array.put(object);
        }

        return array.toString();
    }

    // The map has no listeners; whoever publishes it sets them.
    public static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);

        JSONArray array = new JSONArray(json);

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);

            // getString throws JSONException when url is missing, which fails the whole read.
            CacheItem item = new CacheItem(object.getString("url"));

            item.path = object.optString("path", "");
            // A status name that is not a Status constant makes valueOf throw
            // IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(object.optString("status", "NONE"));
            // A missing pinned or progress reads as false or 0.
            item.pinned = object.optBoolean("pinned");
            item.progress = object.optInt("progress");

            map.items.put(item.url, item);
        }

        return map;
    }

    // Reads the map saved in the app-private file; FileNotFoundException when there is none.
    static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException {
        // Opened before the try, so a missing file throws with nothing yet to close.
        FileInputStream in = context.openFileInput(filename);

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;

            // The whole file is gathered before parsing, since JSONArray needs the complete text.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }

            return fromJson(bytes.toString("UTF-8"));
        } finally {
            in.close();
        }
    }

    /**
     * The JSON is built before the file is opened, so a JSONException leaves the old file
     * untouched; MODE_PRIVATE then replaces its previous content.
     */
    void writeFile(Context context, String filename) throws IOException, JSONException {
        byte[] data = toJson().getBytes("UTF-8");

        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Returns the live stored item, creating and storing a blank one for an unknown url; every
     * setter relies on it.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);

        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }

        return item;
    }

    private void notifyStatus(String url, CacheItem.Status status) {
        // Read once into a local, so a listener cleared between the check and the call is never
        // called as null.
        StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    // Deletes oldPath's file when a different path replaces it, and reports the outcome.
    private void dropFile(final String url, final String oldPath, String newPath) {
        // Example: old /c/x.mp3 and new /c/y.mp3 deletes x; an old path equal to the new one, or
        // an empty old path, deletes nothing.
        if (oldPath == null || oldPath.length() <= 0 || oldPath.equals(newPath)) return;

        // A file that is already gone is never reported to deleteListener.
        if (!new File(oldPath).exists()) return;

        // Deletion runs off the calling thread; url and oldPath are final so the callback can
        // report them once it finishes.
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean result) {
                DeleteListener listener = deleteListener;

                if (listener != null) {
                    listener.onDelete(url, oldPath, result);
                }
            }
        }).execute(oldPath);
    }
}
