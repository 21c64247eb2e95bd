package net.mivorio.dev734430.app825240;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
 * Audio436090's playlist screen: lists the tracks of its resource arrays as its playlist manager
 * expands them, plays a tapped row through AudioService, and shows a row's track info: the progress
 * dialog (3) starts the lookup and Audio436090$16 to $19 show its outcome in dialog 2, beside the
 * app's logo, while the screen keeps its orientation.
 */
public class Audio436090 extends MivorioActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static final String EXTRA = "net.mivorio.dev734430.app825240.PlaylistManager.extra.";
    private AudioService audioService;
    private Playlist playlist;
    private RecyclerView recyclerView;
    private View trackInfoView;
    private final Handler handler = new Handler();
    private Bitmap logoBitmap;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastFailedUrl;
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
    // PLAYLIST_EXPANDED from the playlist manager
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio436090_PlaylistManager.getPlaylist() != null) {
                playlist = Audio436090_PlaylistManager.getPlaylist();
                PlaylistAdapter adapter = new PlaylistAdapter(Audio436090.this, Audio436090.this, Audio436090.this, playlist,
                        R.layout.audio_list_row_audio436051);
                // This screen has no cache actions: those stay with Audio436051 and Audio436064.
                adapter.offersCacheActions = false;
                recyclerView.setAdapter(adapter);
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio436090_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        String prefix = Audio436090_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The manager expands the playlist that it holds: this one, with the key but no tracks yet.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio436090/playlist_825240_734430_436090";
        Audio436090_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(prefix + "action.EXPAND", null, this, Audio436090_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio436090_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio436090_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio436090_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio436090_track_types);
        startService(intent);
        bindService(new Intent("net.mivorio.dev734430.app825240.audio.action.START", null, this, AudioService.class),
                audioConnection, Context.BIND_AUTO_CREATE);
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
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> closeTrackInfo())
                    .setOnCancelListener(dialog -> closeTrackInfo()).create();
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
            showTrackInfoViews();
        } else if (id == 3) {
            lookUpTrackInfo(trackInfoItem);
        }
    }

    /** Starts the lookup for dialog 3; an outcome without a lookup is posted, as dialog 3 shows only afterwards. */
    private void lookUpTrackInfo(AudioItem item) {
        trackInfoTask = null;
        if (item == null) {
            handler.post(new Audio436090$19(this));
        } else if (item.source.isLiveStream() && item.uri.equals(lastFailedUrl)) {
            // a station whose status could not be read is not asked again
            handler.post(new Audio436090$18(this, item));
        } else if (item.source.isLiveStream()) {
            trackInfoTask = new MetadataFetchTask(new Audio436090$16(this, item));
            ((MetadataFetchTask) trackInfoTask).execute(item.uri);
        } else if (!item.isAsset()) {
            trackInfoTask = new LocalMetadataTask(new Audio436090$17(this, item));
            ((LocalMetadataTask) trackInfoTask).execute(item.uri);
        } else {
            try {
                trackInfoTask = new AssetMetadataTask(new Audio436090$17(this, item));
                ((AssetMetadataTask) trackInfoTask).execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                trackInfoTask = null;
                handler.post(new Audio436090$19(this));
            }
        }
    }

    /** Dialog 2 for a live stream, once the fetch task's callback has returned. */
    void loadTrackInfoInBackground(final AudioItem item, final ShoutcastInfo info) {
        handler.post(() -> {
            removeDialog(3);
            clearLogoBitmap();
            String name = info != ShoutcastInfo.empty() ? info.getName() : "";
            String newline = System.getProperty("line.separator");
            infoTitle = name.length() > 0 ? item.title + newline + newline + name : item.title;
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
            infoShoutcast = info != ShoutcastInfo.empty() ? info.describe(this) : "";
            infoDescription = item.description;
            loadLogoBitmap();
            showingTrackInfo = true;
            updateScreenOrientationForPopup(this);
            showDialog(2);
        });
    }

    /** Drops the logo that the previous track info showed. */
    void clearLogoBitmap() {
        logoBitmap = null;
    }

    /** Draws the app's logo, or its icon when it has none, beside dialog 2's title. */
    void loadLogoBitmap() {
        Drawable logo = getApplicationInfo().loadLogo(getPackageManager());
        logo = logo != null ? logo : getApplicationInfo().loadIcon(getPackageManager());
        int size = logo.getIntrinsicWidth() > 0 ? logo.getIntrinsicWidth() : 48;
        logoBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        logo.setBounds(0, 0, size, size);
        logo.draw(new Canvas(logoBitmap));
    }

    /** Keeps the screen in its orientation while the popup shows: a rotation would lose its content. */
    static void updateScreenOrientationForPopup(Audio436090 activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /** The closed dialog 2 is dropped, so that the next one is built and prepared for its track. */
    private void closeTrackInfo() {
        showingTrackInfo = false;
        removeDialog(2);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Fills dialog 2's views from the info fields; an empty field is hidden with its heading. */
    private void showTrackInfoViews() {
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        title.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        title.setCompoundDrawablesWithIntrinsicBounds(
                logoBitmap != null ? new BitmapDrawable(getResources(), logoBitmap) : null, null, null, null);
        showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showField(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showField(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
        showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
        showField(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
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
        return getString(R.string.Audio436090_activity_title);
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
