package net.mivorio.dev734430.app825240;

import android.net.Uri;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mivorio.dev734430.app825240.CacheItem.CacheState;

/**
 * The offline cache catalog: track URI to CacheItem. Each change of an entry is told to the status
 * listener, and an entry left with nothing to keep (no kept file, NONE or READY, no position) is
 * dropped. A file the catalog drops itself (a duplicate found on merging) is reported to the
 * delete callback. The catalog is written to and read from a JSON file.
 */
public class AudioCacheMap {

    /** Told the URI, the path and whether the file is gone after the catalog deleted a file. */
    public interface FileDeleteCallback {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /** A placeholder for "no catalog"; compared by identity. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    private static final String PACKAGE = "net.mivorio.dev734430.app825240";

    PlaylistLoader.StatusListener statusListener;
    FileDeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    private interface Edit {
        void apply(CacheItem item);
    }

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The catalog's own entry, or a new empty item for a URI it does not hold. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).keep;
    }

    public CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /** An entry's file path; a key that is no entry maps to itself when it is an absolute path, else to "". */
    public synchronized String getPath(String key) {
        if (contains(key))
            return items.get(key).path;
        return key != null && new File(key).isAbsolute() ? key : "";
    }

    /** The app's own folder on shared storage, which needs no permission to write. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/files/audio_cache").getAbsolutePath();
    }

    /** A file name for the URI's track: its last path segment behind the URI's hash, unique in the catalog. */
    public synchronized String makeFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        segment = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        if (segment.length() > 64)
            segment = segment.substring(segment.length() - 64);
        String base = Integer.toHexString(uri.hashCode()) + "_" + segment;
        String name = base;
        for (int i = 2; isPathTaken(uri, new File(getDirectory(), name).getPath()); i++)
            name = i + "_" + base;
        return name;
    }

    private boolean isPathTaken(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().path))
                return true;
        }
        return false;
    }

    /** Sets the entry's path: an absolute name as it is, another name inside getDirectory(). */
    public void setFileName(String uri, final String name) {
        final String path = new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
        change(uri, new Edit() {
            @Override
            public void apply(CacheItem item) {
                item.path = path;
            }
        });
    }

    public void setState(String uri, final CacheState state) {
        change(uri, new Edit() {
            @Override
            public void apply(CacheItem item) {
                item.state = state;
            }
        });
    }

    public void setDownloaded(String uri, final boolean downloaded) {
        change(uri, new Edit() {
            @Override
            public void apply(CacheItem item) {
                item.keep = downloaded;
            }
        });
    }

    public void setPosition(String uri, final int position) {
        change(uri, new Edit() {
            @Override
            public void apply(CacheItem item) {
                item.position = position;
            }
        });
    }

    /** Applies the edit to the URI's entry (made if missing), then tells the listener when it changed. */
    private void change(String uri, Edit edit) {
        if (uri == null || uri.length() == 0)
            return;
        CacheState state;
        synchronized (this) {
            CacheItem item = items.get(uri);
            CacheItem before = item != null ? copyOf(item) : null;
            if (item == null)
                item = new CacheItem();
            edit.apply(item);
            boolean empty = !item.keep && item.position == 0 && (item.state == CacheState.NONE || item.state == CacheState.READY);
            boolean same = before != null && before.keep == item.keep && before.state == item.state
                    && before.position == item.position && before.path.equals(item.path);
            if (same || (empty && before == null))
                return;
            if (empty)
                items.remove(uri);
            else
                items.put(uri, item);
            state = item.state;
        }
        PlaylistLoader.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    /**
     * Folds the other catalog's entries into this one; theirs win, except where only this one
     * keeps a file. Where both keep different files, this one's file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<String, CacheItem>(other.items);
        }
        List<String[]> duplicates = new ArrayList<String[]>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                if (mine != null && mine.keep && !item.keep)
                    continue;
                if (mine != null && mine.keep && !mine.path.equals(item.path))
                    duplicates.add(new String[] { entry.getKey(), mine.path });
                items.put(entry.getKey(), copyOf(item));
            }
        }
        for (final String[] duplicate : duplicates) {
            new DeleteFileTask(new DeleteFileTask.DeleteTaskCallback() {
                @Override
                public void onComplete(boolean deleted) {
                    FileDeleteCallback callback = deleteCallback;
                    if (callback != null)
                        callback.onFileDeleted(duplicate[0], duplicate[1], deleted);
                }
            }).execute(duplicate[1]);
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.keep = item.keep;
        copy.state = item.state;
        copy.path = item.path;
        copy.position = item.position;
        return copy;
    }

    /** Writes the catalog as JSON to a temporary file that then replaces the given one. */
    public void writeTo(File file) throws IOException {
        String text;
        try {
            JSONObject json = new JSONObject();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("keep", item.keep).put("state", item.state.name())
                            .put("path", item.path).put("position", item.position));
                }
            }
            text = json.toString();
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        File temp = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(text.getBytes("UTF-8"));
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** Reads a catalog that writeTo wrote; an entry that was downloading then is queued again. */
    public static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, read);
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.keep = entry.optBoolean("keep");
                item.state = CacheState.valueOf(entry.optString("state", CacheState.NONE.name()));
                if (item.state == CacheState.DOWNLOADING)
                    item.state = CacheState.QUEUED;
                item.path = entry.optString("path");
                item.position = entry.optInt("position");
                map.items.put(uri, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache catalog: " + e.getMessage(), e);
        }
    }
}
