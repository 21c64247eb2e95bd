/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load reads a stored playlist, rejects it when
 * older than a maximum age, parses it and publishes it as the static current playlist. Expand
 * rebuilds that current playlist with tracks from four string-array resources, and save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static query helpers can report progress to other components. Cancel
 * requests are acted on in onStartCommand on the main thread, which flags the worker through
 * volatile fields.
 */
package net.mivorio.dev734430.app825240;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio436064_PlaylistManager extends IntentService {
    /**
     * Actions, broadcasts and the status store name all start with this prefix; getActionPrefix
     * exposes it to callers that build intents.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "net.mivorio.dev734430.app825240.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent carries no max-age extra; one day in milliseconds.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Name of the private SharedPreferences file that holds the single persisted status string
     * under PLAYLIST_STATUS_KEY.
     */
    private static final String PLAYLIST_STATUS_NAME = "net.mivorio.dev734430.app825240.Audio436064.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio436064_PlaylistManager() {
        super("Audio436064_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this helper is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio436064_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Written by the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile; the same field holds the save loader while saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared, so it stays true for the rest of this service
     * instance; a new instance starts false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by every instance in the process: set after a successful load or expand, read by
     * expand as its base and by save as what to write.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise valueOf converts the stored
     * string, which relies on setStatus having stored an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_NAME, Context.MODE_PRIVATE);
        if ((statusPrefs != null) && statusPrefs.contains(PLAYLIST_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(statusPrefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Each helper reads the persisted status afresh, so it reflects the last setStatus even when
     * called from another component after this service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless saving, mark a loader that is still running or pending as cancelled.
        if (status != PlaylistStatus.SAVING) {
            // While saving, loader holds the save loader from savePlaylist, so its state is left
            // untouched and only a load gets cancelled.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // If the expander is pending or active then mark it cancelled.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistFilename;

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day; an explicit 0 or negative value disables the
            // age check.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((playlistFilename == null) || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            // Blocks this worker thread until loading ends; loadPlaylist itself sets STALE,
            // NOT_FOUND, ERROR_LOADING or FRESH.
            Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
            // If we were cancelled then report that instead of the result.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                // Covers a cancel that arrived mid-load through the flag, the loader state set in
                // onStartCommand, or an expander cancelled earlier in this instance.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before broadcasting, so a receiver reacting to PLAYLIST_LOADED
                    // already finds it through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why the load gave nothing, for example STALE or
                // NOT_FOUND as set by loadPlaylist.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs an earlier successful load or expand in this process; otherwise
            // ERROR_EXPANDING is broadcast with neither filename nor id.
            Playlist completeSkeletalPlaylist = currentPlaylist;
            if (completeSkeletalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = completeSkeletalPlaylist.id;
            // Absent ids default to 0, which is not a valid resource id, so callers must pass all
            // four arrays.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the boolean extra is true and the filename is not empty; a
            // null filename still passes here and is then rejected by savePlaylist with
            // ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(expandedPlaylistFilename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            // If we were cancelled here, just skip the expanding.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, completeSkeletalPlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                if ((completeSkeletalPlaylist != null) && (resources != null)) {
                    // Assigned to the field before building, so a cancel from onStartCommand or
                    // onDestroy can reach this builder while it runs.
                    expander = new Playlist.PlaylistBuilder(completeSkeletalPlaylist.id, completeSkeletalPlaylist.title);

                    if (expander != null) {
                        String[] loadedFiles = resources.getStringArray(filesResId);
                        String[] loadedTitles = resources.getStringArray(titlesResId);
                        String[] loadedDescs = resources.getStringArray(descsResId);
                        String[] loadedTrackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = completeSkeletalPlaylist.description;
                        // The builder starts from the skeletal playlist's description, tracks,
                        // type and extras; addTracks then adds the four resource arrays before
                        // build produces the expanded playlist.
                        expander.tracks = completeSkeletalPlaylist.tracks;
                        expander.trackType = completeSkeletalPlaylist.trackType;
                        expander.extras = completeSkeletalPlaylist.extras;
                        playlist = expander
                                .addTracks(loadedFiles, loadedTitles, loadedDescs, loadedTrackTypes)
                                .build();
                    }
                }
            }
            // A cancel received during the build takes precedence over its result.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist, not the skeletal one.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the skeletal playlist, so a later ACTION_SAVE writes the expanded
                    // one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Runs within this same worker call, so SAVED or ERROR_SAVING replaces EXPANDED as
                // the persisted status.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, expandedPlaylistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the last load or expand published; if there is none, savePlaylist
            // reports ERROR_SAVING.
            Playlist expandedPlaylistToSave = currentPlaylist;
            playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(expandedPlaylistToSave, playlistFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it queues behind the current job,
     * which is why cancellation is handled here rather than in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which also cancels a loader or expander that is
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING with
     * whatever filename was given.
     */
    private void savePlaylist(Playlist completeExpandedPlaylist, String playlistFilename) {
        if ((completeExpandedPlaylist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field while the status is SAVING, which tells onDestroy to leave it
        // alone.
        loader = new Playlist.PlaylistLoader(completeExpandedPlaylist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, playlistFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        // Reached only when save returned without an IOException.
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is read from the field at send time; filename and id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Captured before reading, so the time spent loading does not count toward the
            // playlist's age.
            long loadStartTimeMillisecs = System.currentTimeMillis();
            loader.load(this, playlistFilename);
            // Stop here if the loader failed or was cancelled.
            if (loader.hasFailed() || loader.isCancelled()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A load that was cancelled but did not fail keeps LOADING here; onHandleIntent
                // then reports it as CANCELLED_LOADING.
                return playlist;
            }
            // For example, a start time of 90,000,000 and a stored timestamp of 10,000,000 give an
            // age of 80,000,000 ms, inside the one-day default of 86,400,000.
            long ageMillisecs = loadStartTimeMillisecs - loader.timestamp;
            // A negative age, meaning a timestamp later than the start time, also counts as stale;
            // with a maxAgeMillisecs of 0 or less neither check applies.
            if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Parsing happens only after the age check, so a stale file is never parsed.
            playlist = loader.parse(this);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        // Only reached when parse succeeded without throwing; the early returns above keep the
        // status they set.
        setStatus(PlaylistStatus.FRESH);
        // AudioService learns of the parsed playlist here, before onHandleIntent checks for
        // cancellation and sends its broadcast.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
    }

    /**
     * Updates the field and the persisted copy together; commit writes synchronously, so
     * readStatus in any component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences(PLAYLIST_STATUS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(PLAYLIST_STATUS_KEY, status.name());
                statusEditor.commit();
            }
        }
    }
}
