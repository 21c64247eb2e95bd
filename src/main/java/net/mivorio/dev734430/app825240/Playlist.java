package net.mivorio.dev734430.app825240;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, the shuffle and repeat modes and the playback
 * state. It is built from a screen's resource arrays (m3u entries expanded over HTTP into the
 * tracks they list) and saved to and loaded from a JSON file in the app's files folder.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC expands the m3u entries when the playlist is built; MANUAL keeps each as one entry. */
    public enum PlaylistLoadMode { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: the user asked, the track ended, or it could not be played. */
    public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

    /**
     * System property with the base url (e.g. "http://localhost:41234") that replaces
     * "http://localhost:8765", the stand-in server named by the resource arrays, in track urls.
     */
    public static final String SERVER_BASE_URL = "server_base_url";
    static final String DEFAULT_SERVER_BASE_URL = "http://localhost:8765";

    private static final Random random = new Random();

    /** indexOfUri's lookup table, built for one playlist's tracks and dropped by resetState. */
    private static Playlist indexedPlaylist;
    private static List<AudioItem> indexedTracks;
    private static int indexedSize;
    private static Map<String, Integer> uriIndex;

    /** The owner screen's class name. */
    public String id;
    /** The playlist's key, "folder/name"; its first part is the asset folder. */
    public String title;
    public String folder;
    public String description;
    /** Track type of entries whose own type is empty. */
    public String trackType;
    public Map<String, String> extras;
    public List<AudioItem> tracks;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private int currentIndex = -1;
    /** Play order in shuffle mode: indexes into tracks. */
    private int[] order;

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        int slash = title != null ? title.indexOf('/') : -1;
        this.folder = slash > 0 ? title.substring(0, slash) : "";
        this.tracks = tracks;
        this.extras = new HashMap<String, String>();
    }

    /** Replaces the stand-in server's base url by the SERVER_BASE_URL setting, when set. */
    static String serverUrl(String url) {
        String base = System.getProperty(SERVER_BASE_URL);
        if (base != null && base.length() > 0 && url.startsWith(DEFAULT_SERVER_BASE_URL + "/")) {
            return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base)
                    + url.substring(DEFAULT_SERVER_BASE_URL.length());
        }
        return url;
    }

    /** True when an entry of the arrays is an m3u list, which only a manager's expand fetches. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("m3u".equals(types[i]) && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /** Drops the shared lookup state before playlists are compared and merged. */
    public static synchronized void resetState() {
        indexedPlaylist = null;
        indexedTracks = null;
        uriIndex = null;
    }

    public int size() {
        return tracks.size();
    }

    /** An asset track's path: under the playlist's folder when it has one. */
    public String assetPath(AudioItem item) {
        return folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** An index out of range leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (AudioItem.isSameItem(tracks.get(i), item))
                return i;
        }
        return -1;
    }

    /** The first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        synchronized (Playlist.class) {
            if (indexedPlaylist != this || indexedTracks != tracks || indexedSize != tracks.size()) {
                uriIndex = new HashMap<String, Integer>();
                for (int i = tracks.size() - 1; i >= 0; i--)
                    uriIndex.put(tracks.get(i).uri, i);
                indexedPlaylist = this;
                indexedTracks = tracks;
                indexedSize = tracks.size();
            }
            Integer index = uriIndex.get(uri);
            return index != null ? index : -1;
        }
    }

    /** The play order: the shuffled one in shuffle mode, else the list order. */
    private int[] playOrder() {
        if (shuffleMode == PlaylistMode.SHUFFLE && order != null && order.length == tracks.size())
            return order;
        int[] sequence = new int[tracks.size()];
        for (int i = 0; i < sequence.length; i++)
            sequence[i] = i;
        return sequence;
    }

    private int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex)
                rest.add(i);
        }
        Collections.shuffle(rest, random);
        order = new int[tracks.size()];
        int position = 0;
        if (isValidIndex(currentIndex))
            order[position++] = currentIndex;
        for (int index : rest)
            order[position++] = index;
    }

    /**
     * Moves to the next track of the play order: a completed track is repeated in ONE_TRACK mode,
     * and the end wraps round in ALL_TRACKS mode. False when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        return step(1);
    }

    /** Moves to the previous track of the play order; the start wraps round in ALL_TRACKS mode. */
    public boolean previous() {
        return step(-1);
    }

    /**
     * Moves by the step along the play order, from no current track to its first; past either end
     * it wraps round in ALL_TRACKS mode. False when there is no track to move to.
     */
    private boolean step(int step) {
        if (tracks.isEmpty())
            return false;
        int[] order = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
            return true;
        }
        int position = positionOf(order, currentIndex) + step;
        if (position < 0 || position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = (position + order.length) % order.length;
        }
        currentIndex = order[position];
        return true;
    }

    /** The same playlist (owner and key), whatever its tracks. */
    public boolean matches(Playlist other) {
        return other != null && equal(id, other.id) && equal(title, other.title);
    }

    /** The same playlist with the same tracks in the same list order. */
    public boolean sameAs(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof Playlist) || !matches((Playlist) object))
            return false;
        Playlist other = (Playlist) object;
        if (other.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSameItem(itemAt(i), other.itemAt(i)))
                return false;
        }
        return true;
    }

    /** The same track uris in the same play order. */
    public boolean sameTracks(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        int[] order = playOrder();
        int[] otherOrder = other.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (!tracks.get(order[i]).uri.equals(other.tracks.get(otherOrder[i]).uri))
                return false;
        }
        return true;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist from entries (file, title, description, track type): from a screen's
     * resource arrays or, in a manager, on top of the tracks of the playlist being expanded.
     * build() fetches each m3u entry's list; cancel() stops it.
     */
    public static class PlaylistBuilder {
        public String key;
        public String id;
        public PlaylistLoadMode expandMode = PlaylistLoadMode.AUTOMATIC;
        public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public List<AudioItem> tracks = new ArrayList<AudioItem>();
        public String trackType;
        public Map<String, String> extras = new HashMap<String, String>();

        private final List<String[]> entries = new ArrayList<String[]>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile HttpURLConnection connection;

        /** The playlist belongs to the given screen unless id is set. */
        public PlaylistBuilder(Context context) {
            this.id = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.key = title;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[]{files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", i < types.length ? types[i] : ""});
            }
            return this;
        }

        /** The playlist, or null when cancelled or when an m3u list could not be read. */
        public Playlist build() {
            if (!setState(PlaylistLoader.LoadState.RUNNING))
                return null;
            List<AudioItem> items = new ArrayList<AudioItem>();
            if (tracks != null)
                items.addAll(tracks);
            try {
                for (String[] entry : entries) {
                    String type = entry[3].length() == 0 && trackType != null ? trackType : entry[3];
                    String uri = serverUrl(entry[0]);
                    if ("m3u".equals(type) && expandMode == PlaylistLoadMode.AUTOMATIC)
                        items.addAll(fetchList(uri, entry[1], entry[2]));
                    else
                        items.add(new AudioItem(uri, entry[1], entry[2], AudioItem.Source.of(type, uri)));
                    if (isCancelled())
                        return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistLoader.LoadState.FAILED);
                return null;
            }
            if (!setState(PlaylistLoader.LoadState.DONE))
                return null;
            Playlist playlist = new Playlist(id, key, items);
            playlist.description = description;
            playlist.trackType = trackType;
            if (extras != null)
                playlist.extras.putAll(extras);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** The tracks of an m3u list: "#EXTINF:-1,Title" lines, each followed by a url line. */
        private List<AudioItem> fetchList(String listUrl, String title, String description) throws IOException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            HttpURLConnection c = HttpTransfer.openConnection(listUrl, "audio/x-mpegurl, */*", null, 30000, 60000);
            connection = c;
            try {
                if (isCancelled())
                    return items;
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String line;
                String entryTitle = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = serverUrl(new URL(new URL(listUrl), line).toString());
                        items.add(new AudioItem(uri, entryTitle != null && entryTitle.length() > 0 ? entryTitle : title,
                                description, AudioItem.Source.of("", uri)));
                        entryTitle = null;
                    }
                }
                reader.close();
            } finally {
                connection = null;
                c.disconnect();
            }
            return items;
        }

        /** A cancelled builder stays cancelled. */
        private synchronized boolean setState(PlaylistLoader.LoadState newState) {
            if (state == PlaylistLoader.LoadState.CANCELLED)
                return false;
            state = newState;
            return true;
        }

        /** Stops a running build, closing a list that is being read. */
        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoadState.CANCELLED;
            }
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }
    }

    /**
     * Reads a saved playlist file (load, then parse) or writes one (save), as JSON in the app's
     * files folder with the time it was saved (timestamp).
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded or saved file was saved, in milliseconds. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            begin();
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1 && !isCancelled())
                        bytes.write(buffer, 0, read);
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("saved");
                end(LoadState.DONE);
            } catch (JSONException e) {
                end(LoadState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
        }

        /** The playlist of the loaded file. */
        public Playlist parse(Context context) throws IOException {
            if (json == null)
                throw new IOException("No playlist file loaded");
            try {
                JSONArray array = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
                loaded.folder = json.optString("folder", loaded.folder);
                loaded.description = json.optString("description", null);
                loaded.trackType = json.optString("trackType", null);
                JSONObject extras = json.optJSONObject("extras");
                if (extras != null) {
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        loaded.extras.put(key, extras.getString(key));
                    }
                }
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                loaded.shuffleMode = PlaylistMode.valueOf(json.optString("shuffleMode", PlaylistMode.SEQUENTIAL.name()));
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist with the time now; the old file is replaced only when all is written. */
        public void save(Context context, String filename) throws IOException {
            begin();
            String partName = filename + ".part";
            try {
                long now = System.currentTimeMillis();
                JSONObject out = toJson(playlist);
                out.put("saved", now);
                OutputStream stream = context.openFileOutput(partName, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                if (isCancelled())
                    throw new IOException("Saving cancelled");
                if (!context.getFileStreamPath(partName).renameTo(context.getFileStreamPath(filename)))
                    throw new IOException("Unable to write " + filename);
                timestamp = now;
                end(LoadState.DONE);
            } catch (JSONException e) {
                end(LoadState.FAILED);
                throw new IOException("Unable to write " + filename, e);
            } catch (IOException e) {
                context.deleteFile(partName);
                end(LoadState.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("trackType", playlist.trackType);
            json.put("extras", new JSONObject(playlist.extras != null ? playlist.extras : new HashMap<String, String>()));
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("source", item.source.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private synchronized void begin() {
            if (state != LoadState.CANCELLED)
                state = LoadState.RUNNING;
        }

        private synchronized void end(LoadState newState) {
            if (state != LoadState.CANCELLED)
                state = newState;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
