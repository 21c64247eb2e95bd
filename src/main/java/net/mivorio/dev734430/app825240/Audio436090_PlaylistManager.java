/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves it, reporting each outcome
 * to in-process receivers through LocalBroadcastManager. Every step records a PlaylistStatus both
 * in a field and in a private SharedPreferences file, so the static is...() helpers can answer
 * from any Context without a running instance. A load or expansion result becomes the static
 * current playlist, which later EXPAND and SAVE intents read, so a LOAD must succeed first. A
 * CANCEL intent acts at once in onStartCommand by flagging the loader and builder that the worker
 * thread checks.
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

public class Audio436090_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "net.mivorio.dev734430.app825240.Audio436090.PlaylistManager.";

	public  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public  static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public  static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public  static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public  static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public  static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public  static final String EXTRA_PREFIX = "net.mivorio.dev734430.app825240.PlaylistManager.";

	public  static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public  static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** Maximum age for a cached version of a playlist being loaded, in milliseconds */
	public  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and the NOT_LOADED broadcast send its current name, so it must be set before
	 * they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Set only by onStartCommand on the main thread and read by the worker thread between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * These hold the job in progress so that onStartCommand and onDestroy can cancel it from the
	 * main thread; loader is replaced for each load and for each save.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers of
	 * getPlaylist and setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;

	public Audio436090_PlaylistManager() {
		super("Audio436090_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file.
	 * The intent carries EXTRA_FILENAME and an EXTRA_MAX_AGE_MILLISECS of 0, which accepts
	 * the playlist whatever its age.
	 *
	 * Once loaded, an intent known as BCAST_PLAYLIST_LOADED will be broadcast.
	 *
	 * @param context the Intent is constructed using this Context and pointing to
	 * 		PlaylistManager.
	 * @param filename name of the playlist file to be loaded
	 * @return the load Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio436090_PlaylistManager.ACTION_LOAD, null,
				context, Audio436090_PlaylistManager.class);
		intent.putExtra(Audio436090_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio436090_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * @return prefix for all actions broadcast by PlaylistManager
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Loads a playlist. Returns null if the playlist is older than maxAgeMillis (when that
	// is positive) or could not be read.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// The time is taken before load, so the age is measured from the request, not from
				// when reading ended.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load takes neither branch and leaves the status at LOADING;
				// onHandleIntent then sees loader.isCancelled() and reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillis = now - loader.timestamp;
					// Example: with maxAgeMillis of one day (86,400,000) and a timestamp two days
					// old, the age is 172,800,000, so the playlist is STALE and null is returned;
					// a timestamp in the future gives a negative age, also STALE; a maxAgeMillis
					// of 0 or less accepts any age.
					boolean tooOld = maxAgeMillis > 0 && (playlistAgeMillis < 0
							|| playlistAgeMillis > maxAgeMillis);
					if (!tooOld) {
						result = loader.parse(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for a cancel, so
						// it can receive a playlist whose load is later reported as
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The file name and the STATUS key must match those written by setStatus; a missing key
		// yields UNKNOWN.
		SharedPreferences preferences = context.getSharedPreferences(
				"net.mivorio.dev734430.app825240.Audio436090.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that is not a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Takes the status from the field, so callers set the error status first; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist, a null or empty filename, or an IOException from save all end in
		// ERROR_SAVING plus a BCAST_ERROR carrying the filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader sits in loader while status is SAVING, which is what keeps onDestroy
			// from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver that calls readStatus
					// sees it.
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent intent = new Intent();
					intent.setAction(BCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"net.mivorio.dev734430.app825240.Audio436090.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus that follows sees the new value.
				editor.commit();
			}
		}
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since IntentService calls onCreate before
		// onHandleIntent; LocalBroadcastManager reaches only receivers in this process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is stopped unless a save is in progress; a running expansion is always stopped.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load a playlist from a file
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent, which allows a cached
				// playlist up to one day old.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename reports ERROR_LOADING through BCAST_ERROR without
				// reading any file.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel request may have arrived while loading
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so receivers that
							// call getPlaylist get this one.
							setCurrentPlaylist(playlist);
							bcast.putExtra(EXTRA_FILENAME, filename);
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcast);
						}
					} else {
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist last set, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getPlaylist();
				Playlist expansion = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
					// getStringArray throws Resources.NotFoundException for an ID with no
					// resource, and nothing here catches it, so each of the four extras must name
					// a string array.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before the build stops the expansion here, before any
					// builder is made.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder starts from the current playlist's id, title,
							// description, tracks, track type and extras; addTracks then receives
							// the four arrays read from resources.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.tracks = playlist.tracks;
								expander.trackType = playlist.trackType;
								expander.extras = playlist.extras;
								expansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during addTracks or build is reported as
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expansion != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener receives the expanded playlist, as receivers of the
						// broadcast do through getPlaylist.
						AudioService.onPlaylistExpanded(expansion);
						if (expansion != null) {
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast, as for a load, so getPlaylist and
							// any later SAVE use the expanded playlist.
							setCurrentPlaylist(expansion);
							bcast.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
							broadcaster.sendBroadcast(bcast);
						}
						// Saving runs on this same worker thread after the EXPANDED broadcast, and
						// ends in SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expansion, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, and the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded even when savePlaylist then rejects its inputs and replaces
				// it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier intent; the queued CANCEL itself does nothing
		// in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service, and onDestroy then checks the loader and builder once
			// more.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
