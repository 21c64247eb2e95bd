/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reporting
 * progress two ways: a status persisted to shared preferences and local broadcasts. Clients start
 * it with LOAD (createLoadIntent builds one), EXPAND, SAVE or CANCEL intents, which onHandleIntent
 * handles one at a time. CANCEL is acted on earlier, in onStartCommand on the main thread: it
 * flags the service and cancels the loader or expander currently held in the fields. A successful
 * load or expand replaces the static currentPlaylist, which later expand and save requests read.
 * The static getters read back the persisted status so other components can query it without
 * binding.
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

public class Audio436051_PlaylistManager extends IntentService {

    /**
     * These actions select the branch taken in onHandleIntent; CANCEL is handled in onStartCommand
     * so it reaches a job already running instead of waiting behind it in the queue.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent through the LocalBroadcastManager with CATEGORY_DEFAULT; NOT_LOADED
     * and ERROR also carry the current status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.ERROR";

    // extras
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev734430.app825240.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "net.mivorio.dev734430.app825240.PlaylistManager.extra.FILENAME";
    /**
     * These are resource ids of string arrays read during expansion; an absent extra is read as 0,
     * so callers supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev734430.app825240.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev734430.app825240.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev734430.app825240.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev734430.app825240.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent onHandleIntent uses one day; createLoadIntent sets it to 0, which
     * turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev734430.app825240.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev734430.app825240.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev734430.app825240.PlaylistManager.extra.STATUS";

    /**
     * Written by setStatus on the worker thread and read by onDestroy and broadcastError; the copy
     * persisted under "STATUS" is what the static getters see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the job in flight so onStartCommand and onDestroy, on the main thread, can cancel it;
     * savePlaylist reuses loader for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset in this class, so every later LOAD or EXPAND
     * handled by the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster; // to deliver Intent-based notifications

    public Audio436051_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio436051_PlaylistManager");
    }

    // used by clients of the Audio436051_PlaylistManager:

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so during expansion both
        // checks return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates an Intent to use to load the service with a filename for the playlist to load.
     *
     * @param context application Context.
     * @param filename name of the playlist media resource file.
     * @return an Intent that can be used with Context.startService(Intent).
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio436051_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept stored data of any age; without this extra the
        // one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and "STATUS" key that setStatus writes; when the key is missing
        // the result stays UNKNOWN. valueOf needs a constant name, which setStatus always stores.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist _playlist) {
        currentPlaylist = _playlist;
    }

    public static String getActionPrefix () {
        // Matches the start of every ACTION_ and BROADCAST_ string above, but not the EXTRA_ keys.
        return "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.";
    }

    // private class logic (within the Audio436051_PlaylistManager):


    // load

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist.PlaylistLoader playlistLoader = null;
        Playlist playlist = null;
        // The loader goes into the field before load runs so a cancel on the main thread can mark
        // it CANCELLED mid-load.
        this.loader = playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of this
                // request to the loader's timestamp.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit, so status becomes STALE and null is returned
                    // unparsed; a negative age also counts as stale.
                    if (maxAgeMilliSecs>0 && (age<0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        playlist = this.loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so even a rejected request passes
                // through it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename yields ERROR_LOADING and an error broadcast; an empty
                // filename is still put in the extras, a null one is not.
                boolean isFilenameInvalid = filename == null || "".equals(filename);
                if (isFilenameInvalid) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
                    boolean isLoaderCanceled = loader != null && loader.isCancelled();
                    boolean isExpanderCanceled = expander != null && expander.isCancelled();
                    // Cancellation is checked after loading returns and wins over any loaded
                    // playlist, which is then discarded without replacing currentPlaylist.
                    if (this.cancelled || isLoaderCanceled || isExpanderCanceled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent statusIntent = new Intent();
                                statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only here on a successful load, so later
                                // EXPAND and SAVE requests work on this playlist.
                                currentPlaylist = playlist;
                                statusIntent.putExtra(EXTRA_FILENAME, filename);
                                statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(statusIntent);
                            }
                        }
                        else {
                            // A null playlist without cancellation leaves whatever status
                            // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, which
                            // the status extra passes on to receivers.
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra(EXTRA_STATUS, status.name());
                            statusIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(statusIntent);
                        }
                    }
                }
            }
            else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static currentPlaylist; with none loaded it ends in
                // ERROR_EXPANDING with no filename or id extras.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty.
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveFlag =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra
                                            (EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen before the build starts returns at once and leaves
                    // currentPlaylist untouched.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (playlist == null) {
                        expandedPlaylist = null;
                    }
                    else {
                        Resources resources = this.getResources ();
                        if (resources == null) {
                            expandedPlaylist = null;
                        }
                        else {
                            expandedPlaylist = null;
                            // The builder is stored in the field before the arrays are read so a
                            // cancel can reach it while tracks are added; the id and title come
                            // from the current playlist.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                // The existing tracks, type and extras are carried over and the
                                // resource entries are added through addTracks.
                                expander.tracks = playlist.tracks;
                                expander.trackType = playlist.trackType;
                                expander.extras = playlist.extras;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder takes priority over any playlist it built, so the result
                    // is discarded.
                    boolean expanderCanceled = expander != null && expander.isCancelled();

                    if (expanderCanceled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // The order is EXPANDED status, AudioService notified, currentPlaylist
                        // replaced and broadcast, then the optional save, whose SAVING and SAVED
                        // statuses follow.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(statusIntent);
                        }

                        if (saveFlag) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when getResources returned null and nothing was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else
            if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    // save

    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // shared error tail at the end.
        boolean invalidRequest = expandedPlaylist == null ||
                filename == null ||
                "".equals(filename);
        if (!invalidRequest) {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, so onDestroy sees an active save through
            // loader.isRunning.
            loader = new Playlist.PlaylistLoader(expandedPlaylist);
            if (loader == null) {
                return;
            }
            try {
                // On success the method returns early; an IOException falls through to the same
                // ERROR_SAVING tail as an invalid request.
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(statusIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Shared failure path for invalid input and failed writes; the error broadcast includes
        // the filename when it is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    // broadcast errors

    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets it first; every call site in this
        // class calls setStatus just before.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(statusIntent);
    }


    // status persistence

    private void setStatus(final PlaylistStatus _status) {
        // The field is updated first for this instance's own readers, then persisted for the
        // static getters.
        status = _status;

        SharedPreferences sharedPreferences = getSharedPreferences(
            "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager",
            Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this instance, so it must exist before onHandleIntent runs;
        // onCreate guarantees that.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread when the intent arrives, while the worker may be busy.
            // The loader is cancelled by setting its state directly and the builder through
            // cancel(). stopSelf then stops the service, and onDestroy repeats cancellation for
            // anything still running or pending.
            if (Audio436051_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // During SAVING the loader field holds a save job, so it is left alone rather than marked
        // cancelled; otherwise a running or pending loader is cancelled.
        if (status != PlaylistStatus.SAVING) {
            boolean isLoading = loader != null && (loader.isRunning() || loader.isPending());
            if (isLoading) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, if it is still running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
