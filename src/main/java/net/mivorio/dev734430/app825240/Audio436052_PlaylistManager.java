/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from each intent's action, and reports each outcome as a local broadcast. Each
 * step records a PlaylistStatus in the volatile status field and in private shared preferences, so
 * static helpers such as readStatus can answer without a service instance. The playlist from a
 * successful load or expand goes into a static field, which later expand and save requests read. A
 * cancel intent is caught in onStartCommand on the main thread, which flags the running loader and
 * builder.
 */
package net.mivorio.dev734430.app825240;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio436052_PlaylistManager extends IntentService {

	/**
	 * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus					status					= PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and builder from the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistBuilder		builder;

	/**
	 * Set only by a cancel intent; checked after a load and before an expand starts building.
	 */
	private volatile boolean						cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist							currentPlaylist;

	private LocalBroadcastManager					broadcaster;

	private static final String	ACTION_LOAD_PLAYLIST				= getActionPrefix() + "action.LOAD";
	private static final String	ACTION_SAVE_PLAYLIST				= getActionPrefix() + "action.SAVE";
	private static final String	ACTION_EXPAND_PLAYLIST				= getActionPrefix() + "action.EXPAND";
	private static final String	ACTION_CANCEL_PLAYLIST				= getActionPrefix() + "action.CANCEL";

	private static final String	BROADCAST_PLAYLIST_LOADED			= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED		= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED			= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_SAVED			= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String	BROADCAST_PLAYLIST_ERROR			= getActionPrefix() + "broadcast.ERROR";

	private static final String	EXTRA_FILENAME						= "net.mivorio.dev734430.app825240.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_PLAYLIST_ID					= "net.mivorio.dev734430.app825240.PlaylistManager.extra.PLAYLIST_ID";
	private static final String	EXTRA_MAX_AGE_MILLISECS				= "net.mivorio.dev734430.app825240.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_STATUS						= "net.mivorio.dev734430.app825240.PlaylistManager.extra.STATUS";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING			= "net.mivorio.dev734430.app825240.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_FILES_RES_ID					= "net.mivorio.dev734430.app825240.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID					= "net.mivorio.dev734430.app825240.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID			= "net.mivorio.dev734430.app825240.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID			= "net.mivorio.dev734430.app825240.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 86,400,000 ms; used only as the max age when a load intent carries no max-age extra.
	 */
	private static final int	ONE_DAY								= (24 * 60 * 60 * 1000);
	private static final String	PREFS_NAME							= "net.mivorio.dev734430.app825240.Audio436052.PlaylistManager";
	private static final String	CONFIG_LAST_STATUS					= "STATUS";

	public Audio436052_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio436052_PlaylistManager");
	}

	/**
	 * Returns the parsed playlist only when the loader was not cancelled, did not fail and the
	 * data is within maxAgeMillis; otherwise returns null with status set, except after
	 * cancellation, where status stays LOADING for onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Kept in a field so a cancel intent can reach the loader while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		PlaylistStatus newStatus;
		try {
			Playlist result = null;
			// Taken before the load, so time spent loading does not count toward the age.
			final long now = System.currentTimeMillis();

			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// A maxAgeMillis of 0 or less skips the check. Example: max 86,400,000 and a
				// timestamp 90,000,000 ms before now gives an age over the limit, so STALE; a
				// timestamp in the future gives a negative age and is also STALE.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE); // Too old
					return null;
				}

				result = loader.parse(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			}
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return null;
		}
		catch (FileNotFoundException exception) {
			newStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException exception) {
			exception.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(newStatus);
		return null;
	}

	/**
	 * These status checks read the persisted value, which only changes when the next setStatus
	 * runs.
	 */
	static boolean isExpanding(final ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Puts a max age of 0, so loads started this way skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio436052_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {

		return "net.mivorio.dev734430.app825240.Audio436052.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(CONFIG_LAST_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(CONFIG_LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast with
	 * no file write.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so a cancel intent during the save targets this loader;
		// onDestroy leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast result
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
		catch (IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {

		// Broadcast result
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the error status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(CONFIG_LAST_STATUS, newStatus.name());
				// commit writes synchronously, so a receiver of the broadcast that follows can see
				// the new value through readStatus.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any onHandleIntent call, so every broadcast path can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to ONE_DAY when the intent has no max-age extra.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = null;
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after the load so a cancel that arrived during it wins over any result,
			// including one that parsed successfully.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (null == playlist) {
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
				return;
			}
			if (playlist != null) {
				// Broadcast result
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced only after the cancellation check has passed.
				Audio436052_PlaylistManager.setCurrentPlaylist(playlist);
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(loadedIntent);
			}
			return;
		}

		if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			String playlistId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			boolean saveAfterExpanding = false;
			String filename;
			// Reads the static field once, so the whole expand works on one source playlist.
			Playlist buildingFrom = currentPlaylist;
			Resources resources;
			String[] entryFilenames;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;

			Playlist playlist = null;

			if (buildingFrom == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistId = buildingFrom.id;
			// Each id defaults to 0, which Resources.getStringArray rejects with
			// Resources.NotFoundException, so callers must supply all four.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so saving can be requested and
			// savePlaylist then reports ERROR_SAVING.
			saveAfterExpanding = (!"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, buildingFrom.id);
				playlist = null;
				return;
			}
			else {
				if ((buildingFrom != null) && ((resources = getResources()) != null)) {
					// The builder starts from the source's id, title, description, tracks, track
					// type and extras before addTracks receives the four resource arrays.
					builder = new Playlist.PlaylistBuilder(buildingFrom.id, buildingFrom.title);
					if (builder != null) {
						entryFilenames = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						builder.description = buildingFrom.description;
						builder.tracks = buildingFrom.tracks;
						builder.trackType = buildingFrom.trackType;
						builder.extras = buildingFrom.extras;

						playlist = builder.addTracks(entryFilenames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Lets a cancel that arrived during building discard the result before it replaces the
			// current playlist.
			if ((builder != null) && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Receives the expanded result, not the playlist it was built from.
				AudioService.onPlaylistExpanded(playlist);

				// Broadcast result
				final Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Later save requests therefore write the expanded playlist.
				Audio436052_PlaylistManager.setCurrentPlaylist(playlist);
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(expandedIntent);

				// Runs on the same worker thread after the broadcast, so status goes EXPANDED,
				// then SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// A null current playlist makes savePlaylist report ERROR_SAVING.
			final Playlist playlist = Audio436052_PlaylistManager.getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			// This action is only ever processed by onStartCommand.
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so this can flag
			// a request that is still running on the worker thread.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}

				// Stopping leads to onDestroy, which also cancels a running or pending builder.
				stopSelf();
			}
		}
		// The superclass queues every intent, including cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
