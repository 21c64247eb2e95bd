/*
 * Runs playlist work on the IntentService worker thread. A load request reads a named file and
 * checks its age. An expand request adds tracks from string-array resources to the current
 * playlist. A save request writes the current playlist to a file. Results are shared through the
 * static current playlist and reported as local broadcasts that carry the filename, the playlist
 * id or the status name. Each stage is also written to shared preferences, which other components
 * read through the static helpers.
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

/**
 * Background service that loads, expands and saves audio playlists.
 */
public class Audio436109_PlaylistManager extends IntentService
{
  /**
   * The prefix ends with a dot; setStatus and readStatus strip that last character to name the
   * preferences file, so both must derive the name the same way.
   */
  public static String getActionPrefix()
    {
      return "net.mivorio.dev734430.app825240.Audio436109.PlaylistManager.";
    }

  // Intent actions
  public static final String ACTION_LOAD                = getActionPrefix() + "action.LOAD";
  public static final String ACTION_EXPAND              = getActionPrefix() + "action.EXPAND";
  public static final String ACTION_SAVE                = getActionPrefix() + "action.SAVE";
  /**
   * ACTION_CANCEL is acted on in onStartCommand; in onHandleIntent it reaches an empty branch.
   */
  public static final String ACTION_CANCEL              = getActionPrefix() + "action.CANCEL";

  // Intent extra parameters (these keys do not include the Audio436109 part of the action prefix)
  public static final String EXTRA_FILENAME             = "net.mivorio.dev734430.app825240.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID          = "net.mivorio.dev734430.app825240.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS               = "net.mivorio.dev734430.app825240.PlaylistManager.extra.STATUS";
  /**
   * The four resource id extras default to 0 when absent and are passed straight to
   * Resources.getStringArray in the expand branch.
   */
  public static final String EXTRA_FILES_RES_ID         = "net.mivorio.dev734430.app825240.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID        = "net.mivorio.dev734430.app825240.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID  = "net.mivorio.dev734430.app825240.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID   = "net.mivorio.dev734430.app825240.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Read as a long; createLoadIntent sends 0, which turns the staleness check off.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS    = "net.mivorio.dev734430.app825240.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Defaults to false; saving after expanding also needs a filename that is not the empty string.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev734430.app825240.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Local Receiver Broadcast Actions
  public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  /**
   * LOADED carries the filename and playlist id, NOT_LOADED the status name and filename, and
   * ERROR the status name plus whichever of filename and id is known.
   */
  public static final String ACTION_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR               = getActionPrefix() + "broadcast.ERROR";

  /**
   * Static so the result outlives each service instance; load and expand replace it on success,
   * and expand and save read it.
   */
  private static Playlist currentPlaylist = null;


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  static void setCurrentPlaylist(Playlist value) {
    currentPlaylist = value;
  }

  private LocalBroadcastManager broadcaster;

  /**
   * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
   * volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel request and not reset within this instance, so later load or expand intents
   * queued on it also see the cancel.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each load and each save; onStartCommand and onDestroy set its state to CANCELLED
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;

  public Audio436109_PlaylistManager() {
    super("Audio436109_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // While status is SAVING the loader is left alone, so a write in progress is not marked
    // cancelled on destroy; a loading loader is.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Handled here rather than in onHandleIntent because the worker thread runs one intent at a
      // time, and a cancel queued behind a long load would only run after it.
      if ( ACTION_CANCEL.equals(intent.getAction()) ) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }
        // super.onStartCommand still queues this intent, where it reaches the empty cancel branch.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra the limit is one day; zero or a negative value disables the
        // age check in loadPlaylist.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        Playlist playlist = null;
        // An absent or empty filename reports ERROR_LOADING without creating a loader.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Checked after loading returns, so a playlist loaded just before a cancel is discarded
        // and reported as CANCELLED_LOADING; a cancelled expander from an earlier expand counts
        // too.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);

        } else {
          if (playlist != null) {
            if (playlist != null) {
              Intent message = new Intent();
              message.setAction(ACTION_PLAYLIST_LOADED);
              message.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              message.putExtra(EXTRA_FILENAME, filename);
              message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcaster.sendBroadcast(message);
            }

          } else {
            // The status name sent here, such as STALE or NOT_FOUND as set in loadPlaylist, tells
            // receivers why no playlist came back.
            Intent message = new Intent();
            message.setAction(ACTION_PLAYLIST_NOT_LOADED);
            message.addCategory(Intent.CATEGORY_DEFAULT);
            message.putExtra(EXTRA_STATUS, status.name());
            message.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(message);
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding needs a playlist from an earlier load or expand; with none, status becomes
        // ERROR_EXPANDING and the error carries no playlist id.
        final Playlist basePlaylist = getCurrentPlaylist();
        Playlist playlist = null;

        if (basePlaylist != null) {

          final String playlistID = basePlaylist.id;

          final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test; with the flag set it still reaches
          // savePlaylist, which then reports ERROR_SAVING.
          final boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;

          } else  if (basePlaylist != null) {
            Resources resources = getResources();

            if (resources != null) {
              // Kept in the field so a cancel from the main thread can reach the builder while
              // addTracks runs.
              expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

              if (expander != null) {

                final String[] files = resources.getStringArray(filesResID);
                final String[] titles = resources.getStringArray(titlesResID);
                final String[] descriptions = resources.getStringArray(descriptionsResID);
                final String[] trackTypes = resources.getStringArray(trackTypesResID);

                Playlist.PlaylistBuilder builder = expander;
                // The new builder is seeded with the base playlist's tracks, track type,
                // description and extras before the resource tracks are added.
                builder.tracks = basePlaylist.tracks;
                builder.trackType = basePlaylist.trackType;
                builder.description = basePlaylist.description;
                builder.extras = basePlaylist.extras;

                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }

          }

          // The builder's cancel flag is checked before the build result, so a playlist built
          // after a cancel is dropped.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);

          } else  if (playlist != null ) {
            setStatus(PlaylistStatus.EXPANDED);
            // The listener receives the expanded playlist built above, not the base one.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null ) {
              Intent message = new Intent();
              message.setAction(ACTION_PLAYLIST_EXPANDED);
              message.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcaster.sendBroadcast(message);
            }

            // Runs after the expanded broadcast and writes the new playlist, which is now also the
            // current one.
            if (shouldSave) {
              savePlaylist(playlist, filename);
            }

          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Saves whichever playlist is current when this intent runs, that is the latest one loaded
        // or expanded.
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename fails up front with ERROR_SAVING, before any
    // loader is made.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);

    } else {
      setStatus(PlaylistStatus.SAVING);

      // The new loader replaces the field, so the SAVING check in onDestroy protects it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {

        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          Intent message = new Intent();
          message.setAction(ACTION_PLAYLIST_SAVED);
          message.addCategory(Intent.CATEGORY_DEFAULT);
          message.putExtra(EXTRA_FILENAME, filename);

          broadcaster.sendBroadcast(message);
          // The early return skips the error report below, which is reached only when save throws
          // IOException.
          return;

        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Builds an explicit intent for this service; the max age of 0 turns off the staleness check, so
   * a file of any age is parsed.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio436109_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

    return intent;
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {

      try {
        // Taken before load, so the time spent loading does not count toward the file's age.
        final long now = System.currentTimeMillis();

        loader.load(this, filename);
        if (!(loader.isCancelled() || loader.hasFailed())) {

          final long loadedAgeMillis = now - loader.timestamp;
          // With maxAgeMillis of one day (86,400,000) and a timestamp 90,000,000 ms before now,
          // the age exceeds the limit and status becomes STALE; a negative age, meaning a
          // timestamp in the future, is stale too.
          if (maxAgeMillis > 0 && (loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);

          } else {
            playlist = loader.parse(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }

      } catch (FileNotFoundException fnf) {
        // A missing file is reported as NOT_FOUND, apart from other read errors.
        setStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Each change is committed synchronously, so readStatus in another component sees the new stage
   * once this returns.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;

    // The file name is the action prefix without its trailing dot, e.g.
    // "net.mivorio.dev734430.app825240.Audio436109.PlaylistManager".
    SharedPreferences sharedPref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("STATUS", value.name());
        editor.commit();
      }
    }
  }
  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPref = context.getSharedPreferences(Audio436109_PlaylistManager.getActionPrefix().substring(0, Audio436109_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (sharedPref != null && sharedPref.contains("STATUS")) {
      result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  /**
   * Each helper re-reads preferences, so it reflects the last stage any instance of the service
   * stored.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Sends the current status name, so callers set the status first; filename and id are added only
   * when non-null, which lets receivers tell which request failed.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent message = new Intent();
    message.setAction(ACTION_ERROR);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    message.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) message.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null) message.putExtra(EXTRA_PLAYLIST_ID, playlistID);

    broadcaster.sendBroadcast(message);
  }

}
