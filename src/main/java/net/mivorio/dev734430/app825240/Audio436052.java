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
import android.support.v7.app.ActionBar;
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
 * Audio436052's playlist screen: lists the tracks of its resource arrays as its playlist manager
 * expands them (the toolbar shows the refresh progress meanwhile), plays a tapped row through
 * AudioService, and shows a row's track info: the progress dialog (3) starts the lookup, during
 * which the toolbar title blinks, and Audio436052$16 to $19 show its outcome in dialog 2.
 */
public class Audio436052 extends MivorioActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static final String EXTRA = "net.mivorio.dev734430.app825240.PlaylistManager.extra.";
    private AudioService audioService;
    private Playlist playlist;
    private RecyclerView recyclerView;
    private View trackInfoView;
    private final Handler handler = new Handler();
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    boolean showingTrackInfo;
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
    // PLAYLIST_EXPANDED or ERROR from the playlist manager
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopRefreshAnimation();
            Playlist expanded = Audio436052_PlaylistManager.getCurrentPlaylist();
            if (intent.getAction().endsWith(".PLAYLIST_EXPANDED") && expanded != null) {
                playlist = expanded;
                PlaylistAdapter adapter = new PlaylistAdapter(Audio436052.this, Audio436052.this, Audio436052.this, playlist,
                        R.layout.audio_list_row_audio436051);
                // This screen has no cache actions: those stay with Audio436051 and Audio436064.
                adapter.offersCacheActions = false;
                recyclerView.setAdapter(adapter);
            }
        }
    };
    // toggles the toolbar title while a track info lookup runs
    private final Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayShowTitleEnabled((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) == 0);
            }
        }
    });

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio436052_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        String prefix = Audio436052_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The manager expands the playlist that it holds: this one, with the key but no tracks yet.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio436052/playlist_825240_734430_436052";
        Audio436052_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(prefix + "action.EXPAND", null, this, Audio436052_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio436052_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio436052_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio436052_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio436052_track_types);
        startService(intent);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setCustomView(R.layout.refresh_progress);
            bar.setDisplayShowCustomEnabled(true);
        }
        bindService(new Intent("net.mivorio.dev734430.app825240.audio.action.START", null, this, AudioService.class),
                audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        titleBlinker.stop();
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
            intent.putExtra("net.mivorio.dev734430.app825240.extra.TRACK_INDEX", position);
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
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                    .setOnCancelListener(dialog -> showingTrackInfo = false).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(dialogInterface -> {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                }
                stopTitleBlink();
                removeDialog(3);
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            refreshTrackInfoViews();
        } else if (id == 3) {
            lookUpTrackInfo(trackInfoItem);
        }
    }

    /** Starts the lookup for dialog 3; an outcome without a lookup is posted, as dialog 3 shows only afterwards. */
    private void lookUpTrackInfo(AudioItem item) {
        trackInfoTask = null;
        if (item == null) {
            handler.post(new Audio436052$19(this));
        } else if (item.source.isLiveStream() && item.uri.equals(lastBadHtml)) {
            // a station whose status could not be read is not asked again
            handler.post(new Audio436052$18(this, item));
        } else if (item.source.isLiveStream()) {
            trackInfoTask = new MetadataFetchTask(new Audio436052$16(this, item));
            ((MetadataFetchTask) trackInfoTask).execute(item.uri);
        } else if (!item.isAsset()) {
            trackInfoTask = new LocalMetadataTask(new Audio436052$17(this, item));
            ((LocalMetadataTask) trackInfoTask).execute(item.uri);
        } else {
            try {
                trackInfoTask = new AssetMetadataTask(new Audio436052$17(this, item));
                ((AssetMetadataTask) trackInfoTask).execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                trackInfoTask = null;
                handler.post(new Audio436052$19(this));
            }
        }
        if (trackInfoTask != null) {
            titleBlinker.start();
        }
    }

    /** Dialog 2 for a live stream: the station's name under the track title and its status lines. */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        removeDialog(3);
        stopTitleBlink();
        String name = info != ShoutcastInfo.empty() ? info.getName() : "";
        String newline = System.getProperty("line.separator");
        trackInfoTitle = name.length() > 0 ? item.title + newline + newline + name : item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = info != ShoutcastInfo.empty() ? info.describe(this) : "";
        trackInfoDescription = item.description;
        refreshTrackInfoViews();
        showingTrackInfo = true;
        stopRefreshAnimation();
        showDialog(2);
    }

    /** Ends the title's blinking, leaving the title shown. */
    void stopTitleBlink() {
        titleBlinker.stop();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(true);
        }
    }

    /** Hides the toolbar's refresh progress. */
    void stopRefreshAnimation() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowCustomEnabled(false);
        }
    }

    /** Fills dialog 2's views from the track info fields; an empty field is hidden with its heading. */
    void refreshTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                : getString(R.string.track_has_no_title));
        showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showField(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio436052_activity_title);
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
