/*
 * Runs a playlist screen. It lists tracks in a RecyclerView and binds to AudioService to play
 * them, and it mirrors the service's state in the seek bar, time labels, play/pause buttons and
 * shuffle and repeat indicators. The playlist comes either straight from resource arrays or, when
 * expandable, through Audio436064_PlaylistManager, which loads, expands and saves it, hands the
 * Playlist object back through a static getter and reports completion by local broadcast. Service
 * binding and three local receivers are set up in onStart and removed in onStop, and most later UI
 * updates arrive through AudioServiceReceiver. Row context menus lead to ringtone setting behind
 * two permission gates, sharing, cache actions through AudioCacheService, and a track-info dialog
 * filled by background metadata tasks.
 */
package net.mivorio.dev734430.app825240;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * The activity is the click listener for the transport buttons and indicators, and the
 * PlaylistAdapter callback target for row taps and row context menus. The local playlist field and
 * the service's playlist are kept either as one shared object or merged, and
 * isPlayingCurrentPlaylist decides whether the controls act on the service or only move the local
 * cursor.
 */
public class Audio436064 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean enabled = true;

    /**
     * Registered with the local broadcast manager in onStart and unregistered and nulled in
     * onStop, so the null check keeps a repeated onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by cacheConnection; audioCacheService is read wherever cache actions run, and each such
     * path falls back to starting AudioCacheService with an intent when no bound instance is held.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private MetadataCacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private CacheClient cacheClient;

    /**
     * Track-info dialog contents. They are filled by showTrackInfo, saved and restored across
     * recreation, and read by onPrepareDialog for dialog 2; the scroll offset is reapplied to the
     * dialog's ScrollView.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * saved state so that preparing dialog 3 again can restart the lookup, and it is cleared when
     * a result arrives or the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    TrackInfoTask currentTask;
    /**
     * Live-stream URL for which the metadata lookup is skipped, so onPrepareDialog shows empty
     * info at once. It is volatile, so a write made on another thread is seen by the UI thread.
     */
    volatile String lastFailedUrl;

    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager to build
     * the playlist. It also decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; refreshList or
     * onServiceConnected consumes it by starting track 0 once, then clears it.
     */
    private boolean autoPlayOnStart;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it; it is also saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it, and onPrepareDialog skips filling views when it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves it through AppIdentity.getIconColor; it is then passed to
     * AppIdentity.getCompleteLabel for share text fallbacks.
     */
    int iconColor = -1;
    /**
     * Ringtone request waiting on a permission, as a REQUEST_ constant and a playlist row; -1 in
     * either means nothing is pending. Every denial, cancel or completion path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private Toast toast = null;

    /**
     * Tint for the transport controls and active indicators, with secondaryColor for inactive
     * ones. applyTheme replaces both in onCreate and again when the toolbar swatch is ready.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect;
     * serviceBindRequested stops onStart from issuing a second bindService while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Each flag gates both its entry in the row context menu and the matching branch in
     * onContextItemSelected, so an entry can't act unless its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareMenuShown = false;
    /**
     * Last text put in the track title view; it is saved across recreation and compared with the
     * no-track string to decide when a title may be replaced.
     */
    private String statusText;

    /**
     * Row tap from PlaylistAdapter. A negative position, such as RecyclerView.NO_POSITION (-1), is
     * ignored before playTrack changes the current index.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Builds the row menu. Each entry uses the row position as its item id and a group number as
     * its action, so onContextItemSelected recovers both from the MenuItem.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.itemAt(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track-info dialog. It is offered only when the row resolves to
                // an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone needs a telephony-capable device; notification and alarm sounds have no
            // such condition.
            if (ringtoneAllowed && isPhoneAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches row-menu actions by group id. Groups 1 to 3 set sounds, 4 shares, 6 shows track
     * info, 11 to 13 download, queue or cancel caching, 14 and 15 play, 16 and 17 pause or stop,
     * 18 rewinds to zero and 19 deletes a cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist row chosen in onCreateTrackContextMenu; -1 marks an item not
        // built there, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound setting goes through two gates: the system write-settings permission, handled
            // by requestWriteSettingsPermission and onActivityResult, then storage permission
            // inside handleRingtoneRequest.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            // describeItem wraps even an empty description in the listening_to
                            // string, so this app-name fallback applies only if that formatted
                            // text is empty.
                            if (message.length() == 0) {
                                String appName = AppIdentity.getCompleteLabel(this, iconColor);
                                message = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
            // metadata task, and its callback replaces the progress dialog with dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: builds an AudioService PLAY intent for this row, wraps it in a
            // PendingIntent and gives it to the cache service to fire once the download completes.
            // Live streams and non-cacheable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(position);
                    if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Android
                        // reuses an existing PendingIntent when request code and intent match, so
                        // a shared code would let one track's request replace another's.
                        int serviceRequestId = IdGenerator.next();
                        Playlist currentList = this.playlist;
                        String title = track.title;
                        Intent intent = new Intent("net.mivorio.dev734430.app825240.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev734430.app825240.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            intent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYLIST_ID", currentList.id);
                        }
                        intent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYLIST_MANAGER_PREFIX", Audio436064_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev734430.app825240.extra.TITLE", title);
                        }
                        // The play intent carries a second PendingIntent that asks the playlist
                        // manager to load the saved playlist file, in case the service must
                        // rebuild its playlist when playback starts.
                        Intent loadPlaylistIntent = Audio436064_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPlaylistPending = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        intent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);
                        // Flag 0 means no FLAG_UPDATE_CURRENT or similar, so the intent gets the
                        // fresh request code above and matches no earlier PendingIntent.
                        PendingIntent playIntent = PendingIntent.getService(this, serviceRequestId, intent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.download(track.uri, false, true, playIntent);
                            else {
                                Intent cacheIntent = new Intent("net.mivorio.dev734430.app825240.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev734430.app825240.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("net.mivorio.dev734430.app825240.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev734430.app825240.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Only queues the download; the AUTOPLAY extra is false and carries no play intent.
            case 12:
                if (playlist != null) {
                    Intent cacheIntent;
                    AudioItem track = playlist.itemAt(position);
                    if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(track.uri);
                        else {
                            cacheIntent = new Intent("net.mivorio.dev734430.app825240.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev734430.app825240.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("net.mivorio.dev734430.app825240.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service; there is no intent fallback as in the other
            // cache cases.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.itemAt(position);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
                break;
            // Both groups play the row the same way as a row tap.
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing; otherwise a menu on another row would halt unrelated playback.
            // Clearing the resume state keeps the service from resuming where it left off.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Rewind to zero. The current track of the playing playlist is also sought to 0 in the
            // service, while other rows only have their stored cache playback position reset; the
            // list is redrawn so rows show the new position.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        refresh = true;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.uriAt(position), 0);
                    }
                    else if (audioCacheService != null) {
                        refresh = true;
                        audioCacheService.setPosition(playlist.uriAt(position), 0);
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached copy of the row's file, through the bound service when present or
            // through a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(position);
                    if (track != null) {
                        Intent cacheIntent;
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(track.uri);
                        else {
                            cacheIntent = new Intent("net.mivorio.dev734430.app825240.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev734430.app825240.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio436064_activity_title);
    }

    /**
     * One static ParentHelper is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return from the system write-settings screen started by requestWriteSettingsPermission. If
     * the permission is now granted the stored request continues into handleRingtoneRequest; if
     * not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings()) {
                // Both values must be set; -1 in either means the request was already cleared, for
                // example by a cancelled dialog.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called from the metadata task callback, possibly off the UI thread. The handler was created
     * with the activity on the main thread, so the posted Runnable does all view and dialog work
     * there.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clearing these first means a later cancel of dialog 3 finds no task and does nothing
        // more.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh one and runs onPrepareDialog again.
                    removeDialog(3);

                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that shared instance
                    // counts as no data. For example, item "Radio X" with song "Tune" gives the
                    // title "Radio X", two line separators, then "Tune".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getName().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.getName();
                        else
                            trackInfoTitle = item.title;
                        // A nonzero status shows as online, zero as offline.
                        int statusResourceId = (info.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline;
                        CharSequence status = getString(statusResourceId);
                        CharSequence currentListeners =
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        CharSequence peakListeners =
                            getString(R.string.metadata_peak_listeners, info.peakListeners);
                        CharSequence maxListeners =
                            getString(R.string.metadata_max_listeners, info.maxListeners);
                        CharSequence bitRate =
                            getString(R.string.metadata_bitrate, info.bitrate);
                        // Builds five lines: status, current and unique listeners, peak, maximum
                        // and bitrate, each formatted from its string resource.
                        shoutcast = status + separator +
                                currentListeners + separator +
                                peakListeners + separator +
                                maxListeners + separator +
                                bitRate;
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every lookup made here.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Builds the share text, for example title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)". A web item then gets a space and its URI appended; an item with no title
     * falls back to its URI alone. The result is always passed through the listening_to format,
     * even when empty.
     */
    private String describeItem(final AudioItem audioItem)
    {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and the parts are joined by ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    CharSequence details = title + " (";
                    if (haveArtist) {
                        details = details + artist;
                        if (haveAlbum)
                            details = details + ", " + album;
                        if (haveYear)
                            details = details + ", " + year;
                    }
                    else if (haveAlbum) {
                        details = details + album;
                        if (haveYear)
                            details = details + ", " + year;
                    }
                    else if (haveYear)
                        details = details + year;
                    details = details + ")";
                    // The cast succeeds because details was only built by String concatenation, so
                    // its runtime type is String.
                    title = (String)details;
                }

                // Inside this branch the title is non-empty, so the URI always follows a single
                // space.
                message = audioItem.hasUri() ? ((title.length() > 0) ? (title + " ")  : title) + audioItem.uri : title;
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    message = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Sequential mode resets the icon and uses the inactive colour; shuffle only retints the
     * current icon with the active colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, to the service's playlist and to the indicator, then
     * persists it. Shuffling happens here, at the moment of the switch.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        // The service's list is shuffled only when sameTracks says it differs from the local
        // one, which avoids shuffling twice when both fields hold the same Playlist object after
        // onServiceConnected.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                if ((playlist != null) ? !audioServicePlaylist.sameTracks(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // Mode settings live in the PREFERENCE_FILE store and are read back by getShuffleMode and
        // getRepeatMode; commit writes synchronously so an immediate read sees the new value.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE_TAG, playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Off and one-track use distinct icons; one-track and all-tracks use the active colour, off
     * uses the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode is set on the service first, then on the local playlist, then on the indicator
     * and in preferences, so the service and the list agree on the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_TAG, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Redraws both indicators from the persisted modes, for use after a new playlist object
     * replaces the old one.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * own preferences; refreshList reads the row back to restore the scroll.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            // RecyclerView returns -1 when no row is fully visible, for example when one tall row
            // fills the screen, so -1 is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFERENCE_TAG, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREFERENCE_TAG, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE_TAG, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named store shared by any code opening the same file name, unlike getPreferences, which is
     * private to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Persisted value first, defaulting to OFF. Enum.valueOf either returns a constant or throws,
     * so the fallbacks below are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString(REPEAT_MODE_PREFERENCE_TAG, Playlist.RepeatMode.OFF.name());
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: persisted name first with SEQUENTIAL as default, then
     * playlist, then service.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString(PLAYLIST_MODE_PREFERENCE_TAG, Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets up views and restores saved state, then chooses how to obtain the playlist: reuse the
     * one the playlist manager already holds, load or expand it through the manager, or build it
     * directly from resource arrays. The service is not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio436064_activity_title);

        // Inflates the transport controls into the stub; they must exist before the buttons are
        // looked up below.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconColor == -1) {
            iconColor = AppIdentity.getIconColor(this);
        }

        // Becomes true when a pending track-info item is restored, and then forces a fresh
        // playlist load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastFailedUrl = savedInstanceState.getString(LAST_FAILED_URL);
            // A restored pendingItem lets preparing dialog 3 again restart the metadata lookup
            // after recreation.
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            // Restores the title line at once so it doesn't flash the default text before the
            // service reports.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // AUTOPLAY_TRACK in the launch intent picks a row to start; -1 means none.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // A restored or notification-started activity must not start track 0 by itself.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // Unless the manager is already loading or expanding, a playlist must be built. Expandable playlists go through
        // the manager asynchronously and arrive later by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        if (!Audio436064_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio436064_track_types, R.array.Audio436064_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the largest age of a saved file
                // the load will take.
                long maxAge = PODCAST_CACHE_MAX_AGE_MILLISECONDS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built on the spot from four parallel resource
                // arrays, with persisted shuffle and repeat modes, and the list is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio436064/playlist_825240_734430_436064";
                builder = builder.withResources(this, R.array.Audio436064_track_files, R.array.Audio436064_track_titles, R.array.Audio436064_track_descriptions, R.array.Audio436064_track_types);
                builder.expandMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // After recreation the flags were already restored, so they are recomputed only for a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio436064_track_types, R.array.Audio436064_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A manager still expanding means a refresh is under way, so the spinner resumes; the
            // PLAYLIST_EXPANDED broadcast stops it.
            if (Audio436064_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // Until its broadcast comes, the list shows the playlist that the manager holds.
            playlist = Audio436064_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load a banner ad.
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects colours from the toolbar theme, since no swatch exists yet.
        applyTheme(-1);
    }

    /**
     * -1 means derive the primary colour from the toolbar theme; any other value is used as is. An
     * opaque white swatch, 0xFFFFFFFF, equals -1 as an int, so it also takes the theme path.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = swatchColor;
        }

        // The secondary colour starts as the primary and is replaced by
        // ThemeUtils.adjustColor when a toolbar theme exists, so the inactive tint is
        // derived from the active one.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.adjustColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        // Transport controls and time labels get the primary colour; the shuffle and repeat icons
        // get the secondary colour until their update methods retint them.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }


        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // These tints are overwritten by updateShuffleIndicator and updateRepeatIndicator whenever
        // a mode is active.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Called once the toolbar palette is known. A toolbarColor of -1 leaves the control bar
     * background unchanged, while the swatch always goes through applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor)
    {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(swatchColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate reads back: pending lookup, track-info fields, spinner and refresh
     * flags, expandability and title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_FAILED_URL, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last recorded value stays in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entries that match the persisted modes each time the menu is shown.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                int subMenuId = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL ticks the shuffle-on entry.
                if (playlistMode != Playlist.PlaylistMode.SEQUENTIAL) {
                    subMenuId = R.id.shuffle_mode_on;
                }
                MenuItem subMenuItem = shuffleSubMenu.findItem(subMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        subMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(subMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the menu and removes the share and refresh actions this screen doesn't offer. The
     * refresh item is stored so startRefreshAnimation can reach it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed starts now; startRefreshAnimation then
        // clears refreshPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound (the
     * RingtoneManager TYPE_ value in which). External storage must be mounted; live streams are
     * refused, and a plain ringtone is refused on a device without telephony.
     */
    private void setRingtone(int itemIndex, int which)
    {
        // Each refusal shows a toast naming the sound type through getRingtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.itemAt(itemIndex);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        CharSequence text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && which == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Passes the item, the playlist's asset folder and the type; the service's
                        // answer arrives on SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("net.mivorio.dev734430.app825240.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("net.mivorio.dev734430.app825240.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("net.mivorio.dev734430.app825240.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Only the three types used here are
     * accepted; anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Handles toolbar actions. result stays false for shuffle entries and for repeat entries while
     * there is no playlist, so those items are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Share text prefers what the service reports as now playing, plus the current item's
            // web URI; without a track it describes the local current item, and it falls back to
            // the app name.
            case R.id.share:
                {
                    String message = "";
                    // The no-track placeholder is not shared as a title, but a web URI can still
                    // be appended alone.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getTrackTitle();
                        if (title != null && title.length() > 0)
                            if (!title.equals(getString(R.string.no_track)))
                                message = getString(R.string.listening_to, title);
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.currentIndex() != -1) {
                        message = describeItem(playlist.currentItem());
                    }
                    // Last resort so the shared text is never empty.
                    if (message.length() == 0) {
                        String appName = AppIdentity.getCompleteLabel(this, iconColor);
                        message = getString(R.string.listening_to, appName);
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(shareIntent);
                }
                result = true;
                break;
            // Shuffle entries pass no toast text, since the ticked menu entry already shows the
            // mode.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            // Repeat changes need a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Saves the scroll position first, because the expanded playlist replaces the list and
            // refreshList restores the row from preferences.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                result = true;
                break;
            // Stop is sent as an intent to the service's own class, not as a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }
        if (!result && super.onOptionsItemSelected(item)) {
            return true;
        }
        return result;
    }

    /**
     * Saving on every pause keeps the scroll row, player state and current track even if the
     * process is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When returning to a stopped activity, an expandable playlist is refreshed according to the
     * manager's status: an EXPANDED one is expanded again, a SAVED one is reloaded if its file is
     * no more than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio436064_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PODCAST_CACHE_MAX_AGE_MILLISECONDS);
            }
        }
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds AudioService once, registers the three local receivers and
     * redraws the controls. onStop reverses every step, so the pair must stay balanced.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked because a bind may be pending; onServiceConnected later sets
        // serviceBound, and onStop clears both.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev734430.app825240.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Local broadcasts from AudioService: state, now-playing text, position, track change and
        // error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app825240.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev734430.app825240.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev734430.app825240.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev734430.app825240.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev734430.app825240.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app825240.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev734430.app825240.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls now; if the service is not connected yet, onServiceConnected
        // refreshes them again.
        refreshPlaybackState();
    }

    /**
     * Saves an unsaved expandable playlist, cancels the cache sync task, unbinds, unregisters the
     * receivers and drops cached views so they are looked up again after onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // isSavingOrExpanding prevents writing the file again while the manager is writing it.
        if (playlistExpandable && !Audio436064_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested is reset together with serviceBound so the next onStart binds
        // again; a bind still pending, or a connection the service dropped, is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes setTrackTitle and refreshPlaybackState look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata lookup so its callback doesn't post a dialog for a destroyed
     * activity, and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Result of the storage permission request from handleRingtoneRequest; the request code names
     * the sound type, and the row comes from pendingItemIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whatever the outcome, so a later result can't reuse a stale row.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the request, then sets the sound at once if storage permission is granted. Otherwise
     * it asks for WRITE_EXTERNAL_STORAGE, first through an explanation dialog when the platform
     * says one should be shown, and onRequestPermissionsResult finishes the job.
     */
    private void handleRingtoneRequest(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // A granted permission clears the pending values right away, because no callback will
        // arrive.
        int permissionCheckResult = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckResult == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
        else {
            // With an explanation dialog, the request code is read from pendingRequestCode when
            // the user confirms, so it must still hold the value stored above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int answer)
                    {
                        switch (answer) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio436064.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            // Negative or neutral answers and cancelling all drop the pending
                            // request.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                // No explanation needed: the system dialog is shown directly, with the request
                // code naming the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * One dialog for both permission explanations: the message plus the shared click listener and
     * cancel listener passed in.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * System settings can be written freely before Android 6.0 (API 23); from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * tablets, counts as no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then explains the need for the write-settings permission. Confirming
     * opens the system screen for this package, and its result returns through onActivityResult
     * under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int answer)
            {
                switch (answer) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a "package:" URI naming the app whose
                        // permission the screen toggles.
                        Uri uri = Uri.parse("package:" + "net.mivorio.dev734430.app825240");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts one
     * after another.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * statusText is recorded even when no view is found, so the text survives recreation and later
     * comparisons.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this one.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Dispatches the transport buttons and indicators. Play and pause always go to the service,
     * while previous and next move the service only when it is playing this playlist and otherwise
     * just move the local cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and starts from the current row, or row 0 when
            // there is no playlist, with no resume offset.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.currentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev734430.app825240.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev734430.app825240.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays another playlist, prev and next only move the highlighted
                // row here, so the other playback isn't disturbed.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, not the playlist field, so it works before
                // a playlist exists.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static setter, not the intent, so setPlaylist
     * must run before startService; the manager reports PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.action.SAVE", null, this, Audio436064_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio436064_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays, passed by id. The
     * builder only supplies name, modes and owner, and the manager saves the result because
     * SAVE_AFTER_EXPANDING is true. The finished list arrives through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio436064_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio436064/playlist_825240_734430_436064";
        builder.expandMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio436064_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.FILES_RES_ID", R.array.Audio436064_track_files);
        expandIntent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio436064_track_titles);
        expandIntent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio436064_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio436064_track_types);
        expandIntent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving here lets the PLAYLIST_EXPANDED handler skip the savePlaylist call that
        // PLAYLIST_LOADED makes.
        expandIntent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file. maxAgeMillis is the one-day limit, or 0
     * when a fresh load is wanted; the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.action.LOAD", null, this, Audio436064_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Shows the current playlist, restores the saved scroll row and, if the service is connected,
     * runs any pending autoplay once.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so its row callbacks
        // stay tied to this activity.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio436064));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int offset = preferences.getInt(LIST_INDEX_PREFERENCE_TAG, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }

        // Autoplay waits for the service. When it isn't bound yet, onServiceConnected runs the
        // same step, though without the state check here.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist, so arriving at the screen never interrupts running audio or a pause on
                // this same list.
                if (audioService.isPrepared() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Both flags are cleared even when nothing was started, so autoplay is tried at
                // most once.
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                boolean playingSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPrepared() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Makes the row current, then, when the adapter has an item there and the service is
     * connected, gives the service this playlist and sends PLAY for the row. Without a service
     * only the index moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, whose playlist normally equals the playlist field; a
        // null item stops the play request.
        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev734430.app825240.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Forces refreshPlaybackState to look up the title view again, which also makes it
            // replace the title with the now-playing text.
            trackTitleView = null;

            // Binding with the play intent also connects a service that dropped its connection;
            // the refresh then happens in onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackState();
            }
        }
    }

    // Carries the playing service's position and state over to a newly loaded playlist.
    private void mergeServiceState(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // When the service's list differs in content from the current local one and is not
                // the same playlist as the new one, the method returns early: the service keeps
                // its list and no state is copied.
                Playlist.resetState();
                if (!audioServicePlaylist.sameAs(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is used only if it still points at the item
                    // being played; otherwise the item is searched in the new list by identity,
                    // then by URI, and -1 means no match.
                    int index = audioServicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameItem(audioServicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index the new list can't hold is ignored, leaving its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state in every path that gets here, then
                // becomes the service's playlist with no resume offset.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file at the location the
     * service maps that path to.
     */
    private boolean cacheFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    private static boolean shouldRefreshState()
    {
        return true;
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    private static boolean shouldShowNowPlaying()
    {
        return true;
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    /**
     * On connect, takes the service from the binder, redraws, and makes the local playlist and the
     * service's share one object when they are the same playlist, then runs pending autoplay and
     * redraws the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to this app's ServiceBinder; service.get() returns the
            // AudioService instance.
            audioService = (AudioService)((ServiceBinder)service).service.get();

            serviceBound = true;

            refreshPlaybackState();
            isDebugEnabled();

            // A paused service on this playlist makes the current time blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty copy of this playlist, its object is
                // adopted, so index, shuffle order and state changes made by either side are seen
                // by both. A service with a different non-empty playlist is left alone.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no playlist or an empty one is given the local playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }

                // An explicit autoplay row wins over the start-up default of row 0; both flags are
                // cleared so it runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    // As in refreshList: row 0 starts only when the service is idle or paused on
                    // another playlist.
                    if (audioService.isPrepared() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; serviceBindRequested stays true, so onStart won't bind
        // again until onStop resets both.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and sets the catalog and cache file names it works
     * with; on disconnect, clears the bound flag and cacheClient.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();

            cacheBound = true;

            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio436064_cache.dat");
            cacheSyncTask = new MetadataCacheSyncTask();
            cacheSyncTask.activity = Audio436064.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * The blinking current-time label marks a paused track.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping needs the time view, and it leaves the label visible so a stop in the hidden half
     * of a blink doesn't leave it blank.
     */
    void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The seek bar reference is cached for later updates; the label shows 0:00 together with the
     * empty bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Redraws the seek bar, time labels, title and play/pause buttons from the service. It only
     * fully syncs when the service plays this playlist; otherwise the controls are reset to the
     * no-track state.
     */
    private void refreshPlaybackState()
    {
        // Looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                int time;
                int duration;
                seekBar.setEnabled(true);
                // The bar's maximum is the duration, so progress and seeking both use the
                // service's position units, and TimeFormatter turns them into labels.
                if (audioService.hasTrack()) {
                    time = audioService.getDuration();
                    seekBar.setMax(time);
                    // The now-playing text is applied only when no title view is cached or no real
                    // title is shown, so an error or status message already on screen isn't
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    time = audioService.getPosition();
                    // A position or duration of -1 is unknown and shows as 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second polling loop in progressRunnable, which stops itself
                    // once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only on this playlist's playback; the label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons follow the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // No playback here: the bar is disabled, labels reset, blinking stopped, and rows
                // redrawn so none stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingCurrentPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingCurrentPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The check that gates all service-directed control updates: a service and a playlist exist,
     * and matches says they are the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each tick flips the current-time label between visible and invisible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
                timeHidden = !timeHidden;
            }
        }
    });
    private boolean timeHidden = false;

    /**
     * Created with the activity on the main thread, so posted Runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service's position every 1000 ms while it plays and reschedules itself only while
     * isPlaying is true, so the loop ends after a pause or stop. A null seekBar, as after onStop,
     * ends it too.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the position is unknown; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies service broadcasts to the controls. Every broadcast is ignored unless the service is
     * playing this playlist, so another playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This check runs before the action is read, so it covers every action below.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev734430.app825240.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev734430.app825240.extra.STATE");
                // The state arrives as an enum name; a null or unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // While preparing, the title and pause button appear at once and the bar
                    // resets before a duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // Playing does a full refresh, which sets the duration and starts the polling
                    // loop.
                    case Playing:
                        shouldRefreshState();
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets the bar and blanks the title, unless the no-track text is
                    // already shown.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn on every state change so the playing row's marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev734430.app825240.broadcast.POSITION_CHANGED".equals(action)) {
                // The reported seek position replaces the bar and label at once, without waiting
                // for the next poll.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev734430.app825240.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    isDebugEnabled();
                }
            }
            else if ("net.mivorio.dev734430.app825240.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String trackTitle = intent.getStringExtra("net.mivorio.dev734430.app825240.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While stopped, a real title already on
                // screen is blanked rather than replaced.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("net.mivorio.dev734430.app825240.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev734430.app825240.broadcast.ERROR".equals(action)) {
                // Service errors take the title line.
                String errorMessage = intent.getStringExtra("net.mivorio.dev734430.app825240.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev734430.app825240.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev734430.app825240.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the local
     * one with the persisted modes applied, is merged with the service's state and shown;
     * NOT_LOADED falls back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or is on the old local one, so it should be given the new one.
                boolean playingSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Persisted modes override those stored in the loaded file, so the user's latest
                // choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                // The manager passes the playlist through a static getter; a null result leaves
                // the current list in place.
                Playlist inputPlaylist = Audio436064_PlaylistManager.getCurrentPlaylist();
                if (inputPlaylist != null) {
                    playlist = inputPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Merging must come after the modes are set and before refreshList, so the
                    // rows show the service's current track.
                    mergeServiceState(playlist);
                    refreshList();
                    updateIndicators();
                    // Saving right after loading lets the manager report it saved, which onStop
                    // checks through isSavingOrExpanding.
                    savePlaylist();
                    // audioService is non-null here, because playingSamePlaylist requires it.
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshState();
                    refreshPlaybackState();
                    isDebugEnabled();
                    // Restarts the paused-track blink, since this playlist may now match the
                    // service's.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED, except that the manager already saved the list and
                // the spinner is stopped.
                boolean playingSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist inputPlaylist = Audio436064_PlaylistManager.getCurrentPlaylist();
                if (inputPlaylist != null) {
                    playlist = inputPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    mergeServiceState(playlist);
                    refreshList();
                    updateIndicators();
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do...
            }
            else if ("net.mivorio.dev734430.app825240.Audio436064.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The failure kind arrives as a PlaylistStatus name; only an expansion failure
                // needs the spinner stopped.
                String statusString = intent.getStringExtra("net.mivorio.dev734430.app825240.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the refresh item present it is handed to the helper at once; without it,
     * refreshPending records the request and onCreateOptionsMenu acts on it after inflation.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Clears the request flag even when there is no menu item, so a later menu inflation won't
     * start the spinner.
     */
    void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private boolean retainingInstance;

    /**
     * Dialog 3 is the progress dialog shown while track info is fetched; dialog 2 is the
     * track-info dialog built around an inflated layout.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        if (dialogId == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running task and removes the dialog so the next request builds
            // it fresh; with no task running, cancel only dismisses it.
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            };
            progressDialog.setOnCancelListener(listener);
            return progressDialog;
        }
        else if (dialogId == 2) {
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Both closing paths clear showingTrackInfo so a later recreation doesn't
                    // reopen the dialog.
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            };
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * For dialog 2, fills the title and shows each section only when its text is non-empty. For
     * dialog 3, starts the metadata lookup for pendingItem: a network fetch for live streams, an
     * asset or local file read otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Nothing is filled when the dialog is not meant to be showing or the view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistHeadingUnderline = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Each of artist, album, year, Shoutcast and description shows its heading, underline
            // and text together, or hides all three with GONE so no empty heading takes space.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistHeadingUnderline != null) {
                    artistHeadingUnderline.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistHeadingUnderline != null) {
                    artistHeadingUnderline.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumHeadingUnderline = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumHeadingUnderline != null) {
                    albumHeadingUnderline.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumHeadingUnderline != null) {
                    albumHeadingUnderline.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearHeadingUnderline = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearHeadingUnderline != null) {
                    yearHeadingUnderline.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearHeadingUnderline != null) {
                    yearHeadingUnderline.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastHeadingUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastHeadingUnderline != null) {
                    shoutcastHeadingUnderline.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastHeadingUnderline != null) {
                    shoutcastHeadingUnderline.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionHeadingUnderline = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionHeadingUnderline != null) {
                    descriptionHeadingUnderline.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is reapplied only when there is a description, and
                    // it is posted so it runs after the text has been laid out.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionHeadingUnderline != null) {
                    descriptionHeadingUnderline.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3) {
            // Every branch below ends in a task callback or a posted helper that removes this
            // progress dialog: dialog 2 opens, or, without an item, a toast tells of the failure.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    String url = audioItem.uri;
                    // A null URL or the URL in lastFailedUrl skips the fetch and shows empty stream
                    // info at once.
                    if (isDifferentUrl(url)) {
                        pendingItem = audioItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio436064_StationInfoHandler(this, audioItem));
                        currentTask = fetchTask;
                        fetchTask.execute(new String[]{url});
                    }
                    else {
                        pendingItem = null;
                        handler.post(new Audio436064_OwnTrackInfoRunnable(this, audioItem));
                    }
                }
                else {
                    pendingItem = audioItem;
                    TrackInfoCallback taskCallback = new Audio436064_TrackInfoResultHandler(this, audioItem);
                    // Assets are opened relative to the playlist folder, for example folder
                    // "audio" and uri "a.mp3" give "audio/a.mp3"; other items are read from their
                    // URI by LocalMetadataTask.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(taskCallback);
                        currentTask = assetMetadataTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // On failure the lookup is abandoned and empty info shown; the posted
                            // Runnable first removes the progress dialog.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio436064_OwnTrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        LocalMetadataTask localMetadataTask = new LocalMetadataTask(taskCallback);
                        currentTask = localMetadataTask;
                        localMetadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else if (handler != null) {
                // No pending item, as after recreation without a lookup in progress: the dialog is
                // removed, and the failure told, in a posted Runnable after the current show call.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * False for null and for the URL in lastFailedUrl, so such URLs get no network lookup.
     */
    private boolean isDifferentUrl(String url) {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    // Brings the cache catalog in line with the playlist and the player's current state.
    final class MetadataCacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity whose playlist, services and list view the task reads; it must be set
         * before execute.
         */
        Audio436064 activity;

        /**
         * Walks the playlist on a background thread and returns whether any cache record changed.
         * With a connected AudioService it also records each item's playback status; without one
         * it only reconciles the cached flag with the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Play states apply only when the service plays this playlist; otherwise
                    // AudioItem.empty() stands in as the current item so no item matches it.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass so that onStop's cancel ends the walk
                    // quickly.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached item whose file is gone, or whose storage is
                                // unavailable, loses its cached flag. A DOWNLOADED item that isn't
                                // flagged becomes cached if its file exists, or goes back to NONE
                                // if not.
                                if (cacheItem.keep) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A queued download is requeued when downloads are allowed, if the
                                // item is cacheable and not live. An item still marked PLAYING or
                                // STREAMING that is no longer current is marked STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // and PAUSED when paused; in any other state it is left unchanged and
                            // not counted as a change.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No service: only the cached flag is reconciled, with the same file and
                    // storage checks as above, and play states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is a boxed Boolean, which onPostExecute unboxes.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws rows only when something changed and the task wasn't cancelled, so a task
         * cancelled in onStop doesn't touch the views.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request codes for the storage permission request; each also names the sound type in
     * onRequestPermissionsResult.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION = 2;
    private final static int REQUEST_ALARM = 3;
    /**
     * Activity result code for the write-settings screen, kept apart from the values 1 to 3 above.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * One day: the largest age of a saved playlist file that loadPlaylist will take.
     */
    private final static long PODCAST_CACHE_MAX_AGE_MILLISECONDS = DateUtils.DAY_IN_MILLIS;
    /**
     * File name shared by the load, save and expand intents and by the load PendingIntent passed
     * to the cache service, so all of them address the same stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio436064_playlist.json";
    /**
     * Name of the SharedPreferences file holding shuffle and repeat modes, opened through
     * getAppPreferences.
     */
    private final static String PREFERENCE_FILE = "net.mivorio.dev734430.app825240.AudioActivity";
    private final static String PLAYLIST_MODE_PREFERENCE_TAG = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_PREFERENCE_TAG = "REPEAT_MODE";
    /**
     * Keys in the activity's private preferences, written by savePosition; listIndex is read back
     * by refreshList.
     */
    private final static String LIST_INDEX_PREFERENCE_TAG = "listIndex";
    private final static String PLAYER_STATE_PREFERENCE_TAG = "playerState";
    private final static String CURRENT_TRACK_PREFERENCE_TAG = "currentTrack";

    /**
     * Launch intent extras: the row to autoplay, and whether the launch came from a notification,
     * which suppresses the start-up autoplay.
     */
    private final static String AUTOPLAY_TRACK = "AutoPlayTrack";
    private final static String FROM_NOTIFICATION = "fromNotification";
    /**
     * Keys in the saved instance state Bundle, written by onSaveInstanceState and read back in
     * onCreate.
     */
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String LAST_FAILED_URL = "LastBad7Html";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String STATUS_TEXT = "StatusText";
}
