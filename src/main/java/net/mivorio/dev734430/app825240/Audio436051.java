/*
 * Runs a playlist screen that lists tracks, drives a bound audio playback service and a bound
 * cache service, and shows their state in a seek bar, time labels and shuffle and repeat
 * indicators. The playlist is built straight from resource arrays, or, when it is expandable,
 * comes from a separate playlist manager service that loads, expands and saves it and answers
 * through local broadcasts. Buttons, the options menu and the per-track context menu turn into
 * intents for the audio, cache, ringtone and manager services, and broadcasts from those services
 * update the controls. onStart binds the services and registers three receivers, and onStop undoes
 * all of it, so playlist, audioService and cacheService are shared state that every callback
 * null-checks. Track details are fetched by background tasks behind a progress dialog and then
 * shown in an info dialog whose text is kept in the saved instance state so it survives
 * recreation.
 */
package net.mivorio.dev734430.app825240;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio436051 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one helper. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();
    /**
     * Background colour of the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state.
     * updateControls and the receivers compare it with the no_track string to decide whether the
     * service's title may replace it.
     */
    private String statusText;
    /**
     * Set when the audio connection reports the service and cleared in onDestroy. Each use below
     * checks it for null first, because broadcasts and clicks can come before binding finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until disconnect or onStop. It stops onStart from
     * binding the cache service a second time.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass started once the cache service connects. onStop cancels it so it stops
     * walking the playlist.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2). onCreateDialog inflates it and onPrepareDialog
     * fills it from the trackInfo fields below.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState reads it from the live dialog and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * These texts back the info dialog. setTrackInfo sets them and the instance state carries
     * them, so the dialog can be rebuilt with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. Non-null means a fetch is pending. It is saved as
     * "GettingTrackInfo", so onCreate knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that onPrepareDialog compares with through isDifferentUrl. A live stream with this URI
     * opens the info dialog without a server request. volatile makes a write from any thread
     * visible to the UI thread.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the playlist comes from the playlist manager, not straight from resource arrays. It
     * decides whether onStop saves and onRestart reloads or expands.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once, by
     * whichever runs first of refreshAdapter and the audio connection callback.
     */
    private boolean shouldRefreshPlaylist;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu, or null when the menu has not been built or has no
     * refresh entry.
     */
    private MenuItem refreshItem;
    // set when the refresh progress should start once the menu item exists
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh entry. It is set for expandable playlists and
     * kept in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen. The dialog's OK button and cancel clear
     * it, and the instance state keeps it across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheClient cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Colour passed to AppIdentity for the share fallback label. -1 means not yet looked up, and
     * onCreate fills it in.
     */
    int iconColor = -1;
    /**
     * Menu request code (1 to 3) and row index of a sound setting that is waiting for a
     * permission. -1 in both means none is waiting. Every dialog outcome and permission result
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast. A new message replaces the text of the one on screen instead
     * of queueing another toast.
     */
    private Toast statusToast = null;
    /**
     * Tint of the playback controls and of active mode indicators. The start value holds only
     * until applyToolbarColors runs at the end of onCreate.
     */
    private int activeTint = -536870913;
    /**
     * Tint of inactive shuffle and repeat indicators. applyToolbarColors derives it from
     * activeTint.
     */
    private int inactiveTint = -536870913;
    /**
     * serviceBound turns true in the connection callback. serviceBinding is set as soon as
     * bindService is called. Together they keep onStart and playTrack from binding twice while a
     * bind is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which entries the track context menu offers and which of those
     * selections onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When true the share item is pinned to the toolbar; otherwise onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = false;
    /**
     * Current phase of the paused-time blink, flipped by each blinker tick.
     */
    private boolean timeHidden = false;
    /**
     * A Handler made with no arguments uses the looper of the thread that builds the activity, the
     * main thread. So every runnable posted to it may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
     * refreshAdapter or the audio connection callback.
     */
    private int autoPlayIndex = -1;
    /**
     * Links the screen to the playback service. On connect it makes this screen and the service
     * agree on one playlist object, then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // With the service known, the seek bar, times and title can reflect real playback
            // before anything else runs.
            updateControls();
            isDebugEnabled();
            // The blink shows that playback is paused, but only for this screen's playlist.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // The service keeps its playlist across bindings. If it already holds this screen's
            // playlist, the service's instance is adopted so both sides share one current index
            // and mode. If the service has an empty or null playlist, it is given ours. A
            // different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                // A track index passed in the launch intent wins over the first-launch refresh.
                // Both flags are cleared after use, so a later reconnect does not start playback
                // again. As in refreshAdapter, the first launch starts row 0 only when the service
                // is idle or paused on another playlist.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    shouldRefreshPlaylist = false;
                } else if (shouldRefreshPlaylist) {
                    if (audioService.isPrepared() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    shouldRefreshPlaylist = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Links the screen to the cache service. The cache file is switched and merged before the sync
     * task starts, so the task sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio436051_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio436051.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheService keeps its last reference. Only the bound flag and cacheClient are
            // reset.
            cacheClient = null;
        }
    };
    // toggles the current time view while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                // Each tick flips the time view between VISIBLE and INVISIBLE. INVISIBLE
                // is used instead of GONE so the layout does not jump while blinking.
                if (timeHidden) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                timeHidden = !timeHidden;
            }
        }
    });
    /**
     * Moves the seek bar and current time once per second. It reposts itself only while the
     * service is playing, so the loop ends by itself after a pause or a stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position. The bar is then set to -1
                    // and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * Builds the share sentence for a track. The title is followed by whichever of artist, album
     * and year are non-empty, in parentheses and separated by commas, and then by a space and the
     * URI when there is one. For example, title "Song", no artist, album "B", year "1999" gives
     * "Song (B, 1999)". With no title, only the URI is used. The result is put into the
     * listening_to string resource.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        // With an artist, the album and the year are appended after it. For
                        // example, artist "A", album "B", year "1999" gives "(A, B, 1999".
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A title followed by a URI gets a space between them. A title that is empty here
                // is not, so the URI is not given a leading space.
                text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(net.mivorio.dev734430.app825240.R.string.listening_to, text);
    }

    /**
     * Last step before a sound is set. The request code and row are stored first because the
     * permission dialog and the system permission callback finish the work later and read them
     * back.
     */
    private void setSoundWithStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        // Without the storage permission, the code goes on to the rationale dialog or a direct
        // permission request before any sound is set.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(net.mivorio.dev734430.app825240.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The negative button and any other dismissal clear the pending
                            // request, so a stale index is never applied by a later permission
                            // result.
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    return;
                                }
                            // The positive button asks for the permission.
                            // onRequestPermissionsResult then reads pendingItemIndex to finish the
                            // job.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio436051.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown at once with the menu code as
            // request code. onRequestPermissionsResult then maps that code to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Menu request codes 1 to 3 map to the ringtone, notification and alarm sound types. The
        // codes themselves are not the sound types.
        switch (requestCode) {
            case 1:
                setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only after a sound was handed off or the code was unknown. Clearing here keeps
        // onActivityResult from replaying the request.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load this screen's playlist from its JSON file. The age limit
     * is in milliseconds and travels as an extra. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.action.LOAD", null,
                this, Audio436051_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.FILENAME", "Audio436051_playlist.json");
        intent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons get the same listener, which tells them apart by the `which` value. A cancel by
     * back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the info dialog fields for a track. With station data, the title gets two line breaks
     * and the station name when that name is non-empty. The station block lists status, current
     * and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year
     * are set to empty, so onPrepareDialog hides their rows.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // The check against ShoutcastInfo.empty() is by reference, so only that exact placeholder
        // object counts as no data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getName().length() > 0 ? item.title + newline + newline + info.getName() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? net.mivorio.dev734430.app825240.R.string.metadata_status_online
                    : net.mivorio.dev734430.app825240.R.string.metadata_status_offline)).append(newline)
                    .append(getString(net.mivorio.dev734430.app825240.R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(net.mivorio.dev734430.app825240.R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(net.mivorio.dev734430.app825240.R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(net.mivorio.dev734430.app825240.R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch: it clears the pending item and task first, so a later instance-state save does
     * not record a fetch that is over. The dialog switch is posted to the main thread. The
     * progress dialog (id 3) is removed before the info dialog (id 2) is shown with its scroll
     * reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes put back the plain shuffle icon in the inactive tint. SHUFFLE
     * leaves the drawable as it is and gives it the active tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(net.mivorio.dev734430.app825240.R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev734430.app825240.R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev734430.app825240.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode in three places: this screen's playlist, the service's playlist, and
     * the PLAYLIST_MODE preference that getShuffleModePref reads back. The toast is shown only for
     * a non-empty message, so menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled on its own only when there is no local playlist or
            // it holds other tracks than the local one. A service playlist with the same tracks is
            // not shuffled a second time.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.sameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit() writes synchronously, so a following getShuffleModePref already sees
                // the new mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and the others use the plain repeat icon. ONE_TRACK and
     * ALL_TRACKS end with the active tint, OFF and unknown modes with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(net.mivorio.dev734430.app825240.R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev734430.app825240.R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev734430.app825240.R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev734430.app825240.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, net.mivorio.dev734430.app825240.R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev734430.app825240.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service and the local playlist, updates the icon, and stores it
     * under REPEAT_MODE for getRepeatModePref. The message works as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when the service plays this screen's playlist. While another
     * playlist plays, this screen shows play. The buttons are looked up lazily because onStop does
     * not clear them but the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev734430.app825240.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                // Play and pause take the same spot, so exactly one of them is shown.
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev734430.app825240.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isControlsRefreshEnabled() {
        return true;
    }

    private boolean isDifferentUrl(String url) {
        // A URI is worth fetching unless it equals lastFailedUrl. Null never qualifies.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * The cache entry holds a relative path. The cache service turns it into a full path before
     * the file is checked. An empty path counts as no file.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Asks the user to open the system write-settings screen for this package. Result code 50
     * brings control back to onActivityResult, which checks the permission again and resumes
     * through setSoundWithStoragePermission with the saved code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        showPermissionDialog(getString(net.mivorio.dev734430.app825240.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // MANAGE_WRITE_SETTINGS opens the per-app system page, and the package
                            // URI selects this app on it.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:net.mivorio.dev734430.app825240"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Empty or null text is ignored, so callers can pass optional messages without checking them.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(s);
                statusToast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. When the service holds another
     * playlist that does not match the new one, the method returns and the service keeps its
     * playlist. Otherwise it looks for the service's current track in the new list and marks it,
     * copies the playback state, and installs the new list in the service.
     */
    private void replacePlaylistTracks(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetState();
                // A service playlist that is the same as this screen's playlist needs no index
                // search and goes straight to copying the state.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept when its item is the same as the
                    // track the service reports. Otherwise the track is looked up in the new list
                    // by item and then by URI, which still finds it when its other fields changed
                    // in the reload.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 (track gone from the new list) fails isValidIndex, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Computes both tints and applies them to the controls. -1 asks for the primary colour of the
     * toolbar theme. If the theme attribute is missing, activeTint keeps its previous value.
     * inactiveTint is the active tint adjusted by the toolbar theme, or equal to it without a
     * theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, net.mivorio.dev734430.app825240.R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int theme = ThemeUtils.resolveThemeAttr(this, net.mivorio.dev734430.app825240.R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeUtils.adjustColor(ThemeUtils.createThemedContext(this, theme), activeTint);
        }
        // Play, pause, prev, next, title and both times use the active tint. The two mode
        // indicators start inactive, and updateShuffleIcon and updateRepeatIcon set their final
        // tint.
        ImageView playView = (ImageView) findViewById(net.mivorio.dev734430.app825240.R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(net.mivorio.dev734430.app825240.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(net.mivorio.dev734430.app825240.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }
        TextView currentView = (TextView) findViewById(net.mivorio.dev734430.app825240.R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(net.mivorio.dev734430.app825240.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(net.mivorio.dev734430.app825240.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(net.mivorio.dev734430.app825240.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(net.mivorio.dev734430.app825240.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(net.mivorio.dev734430.app825240.R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeTint);
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. It refuses,
     * each time with a long toast, when external storage is not mounted, there is no playlist, the
     * row is invalid, or the track is a live stream. The service reports back through the
     * RINGTONE_SET or ERROR broadcast registered in onStart.
     */
    private void setSystemSound(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Storage that is read-only or
        // removed fails this test.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(net.mivorio.dev734430.app825240.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Without telephony a ringtone has no effect, so it is refused.
                    // Notification and alarm sounds are still allowed.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, net.mivorio.dev734430.app825240.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The folder goes with the item so the service can find asset tracks that are
                    // stored under the playlist's folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev734430.app825240.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev734430.app825240.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev734430.app825240.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, net.mivorio.dev734430.app825240.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, net.mivorio.dev734430.app825240.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(net.mivorio.dev734430.app825240.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(net.mivorio.dev734430.app825240.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Starts playback of one row. The local index is set first so the service gets a playlist
     * already pointing at that row. Nothing is sent when the adapter has no item there or the
     * service is not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Auto-play is turned off because playback is started here directly with the track
            // index.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev734430.app825240.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateControls take the service's title for the
            // new track instead of keeping the old one.
            trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again.
            // updateControls then runs from onServiceConnected, not here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(net.mivorio.dev734430.app825240.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Only the three types used by setSystemSound are valid here. Any other value throws.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = net.mivorio.dev734430.app825240.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = net.mivorio.dev734430.app825240.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = net.mivorio.dev734430.app825240.R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is saved even when the view is missing, so the title can be restored after
     * recreation.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(net.mivorio.dev734430.app825240.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Asks the manager to build the playlist from the resource arrays. The builder sets key, modes
     * and id, and is handed over through the manager's static holder, because the intent carries
     * only array ids and the file name. The refresh spinner runs until a PLAYLIST_EXPANDED
     * broadcast or an expand error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio436051_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio436051/playlist_825240_734430_436051";
        builder.expandMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.id = getClass().getName();
        Audio436051_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.FILES_RES_ID",
                net.mivorio.dev734430.app825240.R.array.Audio436051_track_files);
        intent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.TITLES_RES_ID",
                net.mivorio.dev734430.app825240.R.array.Audio436051_track_titles);
        intent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.mivorio.dev734430.app825240.R.array.Audio436051_track_descriptions);
        intent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.mivorio.dev734430.app825240.R.array.Audio436051_track_types);
        intent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.FILENAME", "Audio436051_playlist.json");
        intent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list. The first call creates the adapter and later calls
     * swap its playlist. The list scrolls back to the row saved by savePlaylistState, then any
     * one-time auto-play runs once the service is connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    net.mivorio.dev734430.app825240.R.layout.audio_list_row_audio436051));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A launch index starts only when the service is prepared, or paused on a different
            // playlist. So a paused session of this same playlist is not restarted. The index is
            // cleared either way.
            if (autoPlayIndex >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isPrepared() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!shouldRefreshPlaylist) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isPrepared() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            // Reached after a launch index was handled too, so the fresh-launch refresh does not
            // fire later on top of it.
            shouldRefreshPlaylist = false;
        }
    }

    /**
     * Named file for the shuffle and repeat modes. Saved list positions go to getPreferences,
     * which is private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev734430.app825240.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF by default. The stored string must be a RepeatMode name,
     * or valueOf throws IllegalArgumentException. The playlist and service fallbacks apply only
     * when the preferences file cannot be had.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same as getRepeatModePref for the shuffle mode, SEQUENTIAL by default, with PlaylistMode
     * names.
     */
    private Playlist.PlaylistMode getShuffleModePref() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.PlaylistMode mode;
        if (preferences != null) {
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row for refreshAdapter to scroll back to, plus the playlist's
     * playback state and current index. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible, for example in an empty list, and that is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist matches this screen's. Controls, receivers and menu
     * actions use it so playback of another playlist is not shown or driven here.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        boolean pending;
        // If the refresh item does not exist yet, the request is remembered in refreshPending.
        // onCreateOptionsMenu then starts the progress once the item is created.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Resets the bar and the current time label, for example when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(net.mivorio.dev734430.app825240.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears refreshPending, so a later onCreateOptionsMenu does not start a spinner for a
     * finished refresh.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Redraws every playback control from the service. The seek bar is looked up again each time
     * because onStop clears the reference. Without a service playing this playlist, it falls back
     * to the idle state: disabled bar, 0:00 times, no_track title, no blink.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(net.mivorio.dev734430.app825240.R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Progress is in the same units as getDuration, so the bar's range equals the
                    // track's length.
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the label only when the label is missing, empty
                    // or shows no_track, so a text set by a now-playing broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(net.mivorio.dev734430.app825240.R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener on each call. Only user drags act, and they seek only when this
                // playlist is the one playing. Otherwise just the label follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(net.mivorio.dev734430.app825240.R.string.no_track));
            stopTimeBlink();
            // Rows are redrawn so that none still looks like it is playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the playlist to the manager's static holder before sending the SAVE intent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.action.SAVE", null,
                this, Audio436051_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.FILENAME", "Audio436051_playlist.json");
        Audio436051_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Making the time view visible again matters because a stop can land on the hidden phase of
     * the blink.
     */
    void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored preferences, not the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleModePref());
        updateRepeatIcon(getRepeatModePref());
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, is
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, net.mivorio.dev734430.app825240.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(net.mivorio.dev734430.app825240.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, net.mivorio.dev734430.app825240.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, net.mivorio.dev734430.app825240.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, net.mivorio.dev734430.app825240.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, net.mivorio.dev734430.app825240.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev734430.app825240.R.string.Audio436051_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev734430.app825240.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == net.mivorio.dev734430.app825240.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current row, or row 0 without a playlist.
                    intent.putExtra("net.mivorio.dev734430.app825240.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    return;
                }
            } else if (id == net.mivorio.dev734430.app825240.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == net.mivorio.dev734430.app825240.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == net.mivorio.dev734430.app825240.R.id.prev) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, net.mivorio.dev734430.app825240.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == net.mivorio.dev734430.app825240.R.id.next) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, net.mivorio.dev734430.app825240.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == net.mivorio.dev734430.app825240.R.id.indicator_shuffle) {
                    // The toggle goes by the stored preference, so it flips the mode the icon
                    // shows.
                    if (getShuffleModePref() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(net.mivorio.dev734430.app825240.R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(net.mivorio.dev734430.app825240.R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == net.mivorio.dev734430.app825240.R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatModePref();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Each step shows a
                    // toast.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(net.mivorio.dev734430.app825240.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(net.mivorio.dev734430.app825240.R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev734430.app825240.R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean reset = false;
                // The label lets the cache actions in the nested switch leave both switches at
                // once with "break groups". That skips the "return true" that follows the inner
                // switch.
                groups: switch (groupId) {
                    // Setting a system sound needs the write-settings permission first, and then
                    // the storage permission in setSoundWithStoragePermission. Either step may
                    // hand off to a dialog and finish later.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Shares the chosen row's text. With no playlist or no item at the row, an
                    // error toast is shown and control falls through to the shared return true.
                    case 4:
                        if (shareEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.itemAt(itemId);
                                if (track != null) {
                                    String shareText = buildShareText(track);
                                    String text = shareText.length() == 0
                                            ? getString(net.mivorio.dev734430.app825240.R.string.listening_to,
                                            AppIdentity.getCompleteLabel(this, iconColor)) : shareText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    messageId = net.mivorio.dev734430.app825240.R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = net.mivorio.dev734430.app825240.R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                // Downloads the track and plays it when the download finishes. The
                                // play request is wrapped in a PendingIntent for AudioService that
                                // carries the row, the playlist id, the manager's action prefix,
                                // the title and a PendingIntent to reload the playlist. Live
                                // streams and tracks that cannot be cached are skipped.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.itemAt(itemId);
                                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                                            // Separate request codes from IdGenerator keep these
                                            // PendingIntents apart. Intents that differ only in
                                            // extras would otherwise be merged into one
                                            // PendingIntent.
                                            int requestCode = IdGenerator.next();
                                            Playlist current = this.playlist;
                                            String title = track.title;
                                            Intent playIntent = new Intent("net.mivorio.dev734430.app825240.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("net.mivorio.dev734430.app825240.extra.TRACK_INDEX",
                                                    itemId);
                                            playIntent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYER_TYPE", 0);
                                            if (current != null) {
                                                playIntent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYLIST_ID",
                                                        current.id);
                                            }
                                            playIntent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio436051_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("net.mivorio.dev734430.app825240.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio436051_PlaylistManager.createLoadIntent(this,
                                                    "Audio436051_playlist.json");
                                            playIntent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // A bound cache service gets the call directly.
                                                // Otherwise the same download is sent as an intent
                                                // that starts AudioCacheService, with the autoplay
                                                // PendingIntent as an extra.
                                                if (cacheService != null) {
                                                    cacheService.download(track.uri, false, true, service);
                                                    // This break leaves only the inner switch. Control
                                                    // then returns true.
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("net.mivorio.dev734430.app825240.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("net.mivorio.dev734430.app825240.extra.FROM_URI",
                                                        track.uri);
                                                downloadIntent.putExtra("net.mivorio.dev734430.app825240.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("net.mivorio.dev734430.app825240.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this,
                                                    net.mivorio.dev734430.app825240.R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Download only, with no autoplay. It takes the same
                                // bound-or-intent path as group 11.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.itemAt(itemId);
                                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                                            if (cacheService != null) {
                                                cacheService.download(track.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("net.mivorio.dev734430.app825240.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("net.mivorio.dev734430.app825240.extra.FROM_URI",
                                                    track.uri);
                                            cacheIntent.putExtra("net.mivorio.dev734430.app825240.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Cancelling needs the bound cache service. There is no intent
                                // fallback here.
                                case 13:
                                    if (this.playlist != null && cacheService != null) {
                                        AudioItem track = this.playlist.itemAt(itemId);
                                        if (track != null) {
                                            cacheService.cancelDownload(track.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 14:
                                case 15:
                                    // Groups 14 and 15 both start playback at the chosen index.
                                    // They then fall through to the shared "return true".
                                    playTrack(itemId);
                                    break;
                                // Pause, and stop in group 17, act only on the row that is current
                                // in the playlist this service is playing. Otherwise nothing is
                                // sent.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                // Rewinds a row to its start. For the current row of the playing
                                // playlist, the service also seeks to 0. In every case the cache
                                // service's stored position for the URI is set to 0 when it is
                                // bound, and the rows are redrawn so their progress display
                                // updates.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                            audioService.startPosition = 0;
                                            audioService.setAutoPlay(false);
                                            audioService.seekTo(0);
                                            if (cacheService != null) {
                                                cacheService.setPosition(this.playlist.uriAt(itemId), 0);
                                            }
                                            reset = true;
                                        } else if (cacheService != null) {
                                            cacheService.setPosition(this.playlist.uriAt(itemId), 0);
                                            reset = true;
                                        }
                                        if (reset) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                // Deletes the cached file, directly or through a DELETE intent
                                // when the cache service is not bound.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.itemAt(itemId);
                                        if (track != null) {
                                            if (cacheService != null) {
                                                cacheService.deleteCachedFile(track.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("net.mivorio.dev734430.app825240.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("net.mivorio.dev734430.app825240.extra.FROM_URI",
                                                    track.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem track = this.playlist.itemAt(itemId);
                if (track != null) {
                    // Both kinds of track take the same path into dialog 3, and onPrepareDialog
                    // chooses the fetch type.
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            // Every handled group, and labelled breaks from the cache cases, end here, so a valid
            // row index always reports the selection as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(net.mivorio.dev734430.app825240.R.string.Audio436051_activity_title);
        ViewStub stub = (ViewStub) findViewById(net.mivorio.dev734430.app825240.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(net.mivorio.dev734430.app825240.R.layout.music_controls);
            // View.NO_ID keeps the stub's layout id on the inflated controls, so later lookups by
            // R.id.music_controls find them.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev734430.app825240.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev734430.app825240.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(net.mivorio.dev734430.app825240.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(net.mivorio.dev734430.app825240.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(net.mivorio.dev734430.app825240.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(net.mivorio.dev734430.app825240.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list is assumed to exist in the layout. Its adapter is added later by
        // refreshAdapter.
        recyclerView = (RecyclerView) findViewById(net.mivorio.dev734430.app825240.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (iconColor == -1) {
            iconColor = AppIdentity.getIconColor(this);
        }
        boolean gettingTrackInfo;
        // A track saved as "GettingTrackInfo" means a fetch was in progress. That counts like a
        // visible info dialog when choosing the load age below.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedUrl = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The pending spinner and the refresh flags come back, so onCreateOptionsMenu rebuilds
            // the menu the way it was.
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launch intent may ask for a starting row and may mark a start from a
            // notification. A notification start does not trigger the fresh-launch refresh.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        shouldRefreshPlaylist = bundle == null && !fromNotification;
        // If the manager is already loading, that load's broadcast delivers the playlist. Here
        // the refresh flags are restored, the spinner is shown if it is expanding, and the list
        // shows the playlist the manager holds.
        if (!Audio436051_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded by the manager from its saved file, accepting a
            // copy up to 86400000 ms (24 hours) old. While the info dialog is shown or being
            // fetched, the age passed is 0 instead.
            playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev734430.app825240.R.array.Audio436051_track_types,
                    net.mivorio.dev734430.app825240.R.array.Audio436051_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built at once from the four resource arrays with the stored
                // modes and is shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio436051/playlist_825240_734430_436051";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, net.mivorio.dev734430.app825240.R.array.Audio436051_track_files,
                        net.mivorio.dev734430.app825240.R.array.Audio436051_track_titles,
                        net.mivorio.dev734430.app825240.R.array.Audio436051_track_descriptions,
                        net.mivorio.dev734430.app825240.R.array.Audio436051_track_types);
                resourceBuilder.expandMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModePref();
                resourceBuilder.repeatMode = getRepeatModePref();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // With no saved state the flags are worked out again. With saved state, the restored
            // flags are kept.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev734430.app825240.R.array.Audio436051_track_types,
                        net.mivorio.dev734430.app825240.R.array.Audio436051_track_files);
            }
            if (Audio436051_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
            // Until its broadcast comes, the list shows the playlist that the manager holds.
            playlist = Audio436051_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshAdapter();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(net.mivorio.dev734430.app825240.R.id.contentAdLayout));
        // getSystemService("window") is the WindowManager.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes the tints come from the toolbar theme until a swatch colour arrives in
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev734430.app825240.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog either way clears the flag, so a later state
                        // save does not reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(net.mivorio.dev734430.app825240.R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress stops the fetch and removes the dialog. The
                            // next showDialog(3) then creates it again, and onPrepareDialog starts
                            // a new fetch.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(net.mivorio.dev734430.app825240.R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(net.mivorio.dev734430.app825240.R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of the overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(net.mivorio.dev734430.app825240.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev734430.app825240.R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(net.mivorio.dev734430.app825240.R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(net.mivorio.dev734430.app825240.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(net.mivorio.dev734430.app825240.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.PlaylistMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case net.mivorio.dev734430.app825240.R.id.goto_current_track:
                Toast.makeText(this, net.mivorio.dev734430.app825240.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case net.mivorio.dev734430.app825240.R.id.refresh:
                {
                    // The list position is saved first, so the list comes back to the same rows
                    // after the expanded playlist replaces it.
                    savePlaylistState();
                    expandPlaylist();
                    handled = true;
                    break;
                }
            // The repeat radio items work only once a playlist exists, and they change the mode
            // without a toast.
            case net.mivorio.dev734430.app825240.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case net.mivorio.dev734430.app825240.R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case net.mivorio.dev734430.app825240.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case net.mivorio.dev734430.app825240.R.id.share:
                {
                    String shareText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getTrackTitle();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(net.mivorio.dev734430.app825240.R.string.no_track))) {
                            shareText = getString(net.mivorio.dev734430.app825240.R.string.listening_to, title);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.hasUri()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + current.uri;
                        }
                    } else if (playlist != null && playlist.currentIndex() != -1) {
                        shareText = buildShareText(playlist.currentItem());
                    }
                    String text = shareText.length() == 0
                            ? getString(net.mivorio.dev734430.app825240.R.string.listening_to,
                            AppIdentity.getCompleteLabel(this, iconColor)) : shareText;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case net.mivorio.dev734430.app825240.R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case net.mivorio.dev734430.app825240.R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case net.mivorio.dev734430.app825240.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without the flag or the view the dialog is left as it was built.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(net.mivorio.dev734430.app825240.R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out. A
                        // scroll made before layout would be cut to the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // No item means the fetch was cancelled or already finished, and the error runnable
            // closes the dialog.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams fetch server metadata unless their URI is the one remembered in
                // lastFailedUrl. In that case the dialog opens at once with no server block.
                if (item.source.isLiveStream()) {
                    if (isDifferentUrl(item.uri)) {
                        this.trackInfoItem = item;
                        // Live streams ask the server for station data for the stream's URI. The
                        // handler object receives the result for this item.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio436051_StationInfoHandler(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.trackInfoItem = null;
                    // The remembered URI skips the server request. The runnable shows the item's
                    // own information on the main thread.
                    handler.post(new Audio436051_OwnTrackInfoRunnable(this, item));
                    return;
                }
                this.trackInfoItem = item;
                // Stored tracks are read for tags, either from the packaged assets or, for other
                // tracks, through their URI. The result handler shows them.
                TrackInfoCallback tagListener = new Audio436051_TrackInfoResultHandler(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "music" and URI "a.mp3" give "music/a.mp3", and an empty or null folder
                        // leaves "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // A missing asset clears the fetch state and, on the main thread, removes
                        // the progress dialog and shows a toast naming the asset.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    String message = getString(net.mivorio.dev734430.app825240.R.string.unable_to_get_track_info);
                                    if (item != null) {
                                        message = message + " " + getString(net.mivorio.dev734430.app825240.R.string.unable_to_load_asset, item.uri);
                                    }
                                    showToast(message);
                                }
                            });
                        }
                        return;
                    }
                }
                LocalMetadataTask localTask = new LocalMetadataTask(tagListener);
                trackInfoTask = localTask;
                localTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(net.mivorio.dev734430.app825240.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModePref() == Playlist.PlaylistMode.SEQUENTIAL
                        ? net.mivorio.dev734430.app825240.R.id.shuffle_mode_off
                        : net.mivorio.dev734430.app825240.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(net.mivorio.dev734430.app825240.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatModePref();
                int checkedId = net.mivorio.dev734430.app825240.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = net.mivorio.dev734430.app825240.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = net.mivorio.dev734430.app825240.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio436051_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key name is only a label, and onCreate reads the same name.
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, so the rebuilt dialog opens at the same
        // place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(net.mivorio.dev734430.app825240.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService returns, so a second onStart before the
        // callback does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev734430.app825240.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The DEFAULT category is added to each filter. LocalBroadcastManager delivers only
            // within this process.
            IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app825240.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev734430.app825240.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev734430.app825240.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev734430.app825240.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev734430.app825240.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app825240.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev734430.app825240.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio436051_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again; a bind still pending, or a
        // connection the service dropped, is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped so the next updateControls looks them up
        // again.
        trackTitleView = null;
        seekBar = null;
        // A spinner still running is collapsed. refreshPending is cleared, so it does not restart
        // when the menu is rebuilt.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(net.mivorio.dev734430.app825240.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(color);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev734430.app825240.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev734430.app825240.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev734430.app825240.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the manager's playlist
     * with the stored modes, hand it to the service and refresh the list. NOT_LOADED starts an
     * expansion from resources. An expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service is told about the new list only when it is connected and either has
                // no playlist or holds one that matches this screen's playlist. A session of
                // another playlist is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Modes are read before the playlist field changes, so the stored preferences win
                // over whatever the loaded file carries.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.PlaylistMode shuffleMode = getShuffleModePref();
                Playlist loadedPlaylist = Audio436051_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylistTracks(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist is written back through the manager, together with the
                    // modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isControlsRefreshEnabled();
                    updateControls();
                    isDebugEnabled();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same install steps as for LOADED, without the save. It ends by stopping the refresh
            // spinner.
            if ("net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.PlaylistMode shuffleMode = getShuffleModePref();
                Playlist expandedPlaylist = Audio436051_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylistTracks(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev734430.app825240.Audio436051.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback service's broadcasts. Each one is ignored unless the service plays this
     * screen's playlist, so another screen's session does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev734430.app825240.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev734430.app825240.extra.STATE");
                // The STATE extra must be a PlaybackState name, or valueOf throws
                // IllegalArgumentException. Each state sets the buttons and the blink. After the
                // switch, all rows are redrawn so the current row's state shows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // After a stop the title is cleared, unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(net.mivorio.dev734430.app825240.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            isControlsRefreshEnabled();
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev734430.app825240.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("net.mivorio.dev734430.app825240.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isDebugEnabled();
                return;
            }
            // An empty text shows no_track. While the service is stopped, a non-empty text is
            // shown as empty unless the label already reads no_track.
            if ("net.mivorio.dev734430.app825240.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("net.mivorio.dev734430.app825240.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(net.mivorio.dev734430.app825240.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(net.mivorio.dev734430.app825240.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is ignored here. ERROR shows its message in the title slot when it has
            // one.
            if (!"net.mivorio.dev734430.app825240.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev734430.app825240.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev734430.app825240.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        Audio436051 activity;

        /**
         * Runs off the main thread and walks the playlist against the cache. It stops early when
         * cancelled. It returns whether any entry changed, so onPostExecute redraws rows only when
         * needed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean keepOffline = CachePolicy.keepOffline();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, no row is current.
                    // AudioItem.empty() then stands in for the current track so no row matches it.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.itemAt(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(current);
                            // Only tracks with a cache entry are reconciled. A kept entry whose
                            // file is missing, or any kept entry when keeping offline is off,
                            // stops being marked downloaded. A DOWNLOADED entry that is not kept
                            // becomes kept when its file exists and offline keeping is on, and
                            // goes back to NONE otherwise.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem entry = activity.cacheService.getItem(uri);
                                if (entry.keep) {
                                    if (!(keepOffline && activity.isCachedFileAvailable(entry.path))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && activity.isCachedFileAvailable(entry.path)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // A queued entry resumes downloading when downloads are allowed.
                                // An entry still marked as playing or streaming that is not the
                                // live current track is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the playing playlist gets the live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state its entry is left unchanged.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the kept and downloaded reconciliation
                    // runs. No entry is marked as playing.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.itemAt(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem entry = activity.cacheService.getItem(uri);
                                if (entry.keep) {
                                    if (keepOffline && activity.isCachedFileAvailable(entry.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOffline && activity.isCachedFileAvailable(entry.path)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
