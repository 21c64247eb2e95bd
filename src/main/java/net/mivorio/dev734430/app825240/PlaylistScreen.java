package net.mivorio.dev734430.app825240;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Base of the four smaller playlist screens (Audio436050, Audio436052, Audio436090 and Audio436109):
 * has the screen's playlist manager expand the playlist of its resource arrays and lists the expanded
 * tracks, plays a tapped row through AudioService, and offers a row's Track info (context menu group
 * 6): the progress dialog (3) starts the screen's own lookup, whose helper classes fill the screen's
 * track info fields and show them in dialog 2. A screen gives its title, playlist and manager through
 * the hooks below and keeps the track info members that its helper classes call.
 */
public abstract class PlaylistScreen extends MivorioActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static final String EXTRA = "net.mivorio.dev734430.app825240.PlaylistManager.extra.";
    private AudioService audioService;
    private Playlist playlist;
    private RecyclerView recyclerView;
    View trackInfoView;
    final Handler handler = new Handler();
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // get() gives null once the service is gone.
            audioService = binder instanceof ServiceBinder ? (AudioService) ((ServiceBinder) binder).service.get() : null;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaylistBroadcast(intent);
        }
    };

    /** The screen's title, a string resource. */
    protected abstract int titleId();

    /** The key of the screen's playlist: its folder, a slash and its name. */
    protected abstract String playlistKey();

    /** The screen's playlist manager, the service that expands its playlist. */
    protected abstract Class<?> managerClass();

    /** The prefix of the manager's actions and broadcasts. */
    protected abstract String managerPrefix();

    /** The track arrays that the manager expands: files, titles, descriptions and track types. */
    protected abstract int[] trackArrays();

    /** The playlist that the manager holds. */
    protected abstract Playlist managerPlaylist();

    protected abstract void setManagerPlaylist(Playlist playlist);

    /** Starts the lookup of dialog 3 for the track, through the screen's helpers (see {@link #startLookup}). */
    protected abstract void lookUpTrackInfo(AudioItem item);

    /** Fills dialog 2 from the screen's track info fields. */
    protected abstract void fillTrackInfo();

    /** Dialog 2 was closed. */
    protected abstract void closeTrackInfo();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(titleId());
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        String prefix = managerPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The manager expands the playlist that it holds: this one, with the key but no tracks yet.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = playlistKey();
        setManagerPlaylist(builder.build());
        int[] arrays = trackArrays();
        Intent intent = new Intent(prefix + "action.EXPAND", null, this, managerClass());
        intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        startService(intent);
        bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class),
                audioConnection, Context.BIND_AUTO_CREATE);
    }

    /** PLAYLIST_EXPANDED or ERROR from the playlist manager: the expanded playlist fills the rows. */
    protected void onPlaylistBroadcast(Intent intent) {
        Playlist expanded = managerPlaylist();
        if (intent.getAction().endsWith(".PLAYLIST_EXPANDED") && expanded != null) {
            playlist = expanded;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio436051);
            // These screens have no cache actions: those stay with Audio436051 and Audio436064.
            adapter.offersCacheActions = false;
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioConnection);
        super.onDestroy();
    }

    @Override
    public final void onItemClick(int position) {
        if (playlist != null && playlist.isValidIndex(position) && audioService != null) {
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // A tap chooses the track: no autoplay of what the service would resume.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
            startService(intent);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.itemAt(position).title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6 || playlist == null || !playlist.isValidIndex(item.getItemId())) {
            return super.onContextItemSelected(item);
        }
        // Dialog 3's preparation looks up this track.
        trackInfoItem = playlist.itemAt(item.getItemId());
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> closeTrackInfo())
                    .setOnCancelListener(dialog -> closeTrackInfo()).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(dialogInterface -> cancelTrackInfo());
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Dialog 3 was cancelled: stops the lookup. */
    protected void cancelTrackInfo() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        removeDialog(3);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            fillTrackInfo();
        } else if (id == 3) {
            lookUpTrackInfo(trackInfoItem);
        }
    }

    /**
     * Starts the lookup for dialog 3 with the screen's helpers: the station's status for a live
     * stream (but not for the one whose status could not be read, lastFailedUrl), the tags of a file
     * or an asset.
     * An outcome without a lookup is posted, as dialog 3 shows only afterwards.
     */
    protected final void startLookup(AudioItem item, String lastFailedUrl, Runnable failed, Runnable ownInfo,
            MetadataFetchTask.StationInfoCallback station, TrackInfoCallback tags) {
        trackInfoTask = null;
        if (item == null) {
            handler.post(failed);
        } else if (item.source.isLiveStream() && item.uri.equals(lastFailedUrl)) {
            // a station whose status could not be read is not asked again
            handler.post(ownInfo);
        } else if (item.source.isLiveStream()) {
            trackInfoTask = new MetadataFetchTask(station);
            trackInfoTask.execute(item.uri);
        } else if (!item.isAsset()) {
            trackInfoTask = new LocalMetadataTask(tags);
            trackInfoTask.execute(item.uri);
        } else {
            try {
                trackInfoTask = new AssetMetadataTask(tags);
                trackInfoTask.execute(getAssets().openFd(playlist.assetPath(item)));
            } catch (IOException e) {
                trackInfoTask = null;
                handler.post(failed);
            }
        }
    }

    /** The station's name, or "" without a status. */
    static String stationName(ShoutcastInfo info) {
        return info != ShoutcastInfo.empty() ? info.getName() : "";
    }

    /** The track's title with the station's name under it, when there is one. */
    static String titleWithStation(AudioItem item, ShoutcastInfo info) {
        String name = stationName(info);
        String newline = System.getProperty("line.separator");
        return name.length() > 0 ? item.title + newline + newline + name : item.title;
    }

    /** The station's status lines, or "" without a status. */
    String stationStatus(ShoutcastInfo info) {
        return info != ShoutcastInfo.empty() ? info.describe(this) : "";
    }

    /** Fills dialog 2's views, when it has been built; an empty field is hidden with its heading. */
    void fillTrackInfoViews(String title, String artist, String album, String year, String shoutcast, String description) {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title
                : getString(R.string.track_has_no_title));
        showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        showField(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        showField(R.id.year_heading, R.id.year_line, R.id.year_text, year);
        showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        showField(R.id.description_heading, R.id.description_line, R.id.description_text, description);
    }

    private void showField(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** Brings dialog 2's text back to its top for the new track. */
    void scrollTrackInfoToTop() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
