package net.mivorio.dev734430.app825240;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's playback service. The screens bind it (START) to hand it their playlist and read its
 * state, and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT; it plays the playlist's tracks on a
 * MediaPlayer, goes on at a track's end by the playlist's repeat and shuffle modes, and reports
 * what it does by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** What the player is doing; the name is stored and broadcast. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "net.mivorio.dev734430.app825240";
    public static final String ACTION_START = PACKAGE + ".audio.action.START";
    public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";

    public static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    /** The created service, which the playlist managers' static calls reach. */
    private static volatile AudioService instance;

    /** Where the next track that is prepared starts, in milliseconds; used once. */
    public int startPosition;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    /** True once the player holds a prepared track (Playing or Paused). */
    private boolean prepared;
    private AudioItem currentItem;
    private String trackTitle = "";
    private int playerType;
    /** Resume: a stopped track that is played again goes on where it was stopped. */
    private boolean autoPlay;
    private String stoppedUri;
    private int stoppedPosition;
    /** A PLAY that waits for its playlist (owner id, index, title) to be loaded by its manager. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver loadFailedReceiver;

    /** Called from a playlist manager's worker thread when a saved playlist was loaded. */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeOver(playlist);
                }
            });
        }
    }

    /** Called from a playlist manager's worker thread with the expanded playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        clearPendingPlay();
        player.release();
        player = null;
        prepared = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            move(playlist != null && playlist.previous());
        } else if (ACTION_NEXT.equals(action)) {
            move(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused track when PLAY names it, else plays the named track. A PLAY for a
     * playlist that the service does not hold waits for its manager to load it.
     */
    private void onPlay(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                waitForPlaylist(id, index, title, load, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
                return;
            }
        }
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.audio_error_no_playlist));
            return;
        }
        index = findTrack(index, title);
        if (state != PlaybackState.Stopped && AudioItem.isSameItem(currentItem, playlist.itemAt(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused)
                resume();
        } else {
            play(index);
        }
    }

    /** The index of the track with the given title, when the index holds another track. */
    private int findTrack(int index, String title) {
        if (!playlist.isValidIndex(index))
            index = 0;
        if (title != null && !title.equals(playlist.itemAt(index).title)) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.itemAt(i).title))
                    return i;
            }
        }
        return index;
    }

    /** Asks the playlist's manager to load it; a failure the manager reports drops the request. */
    private void waitForPlaylist(String id, int index, String title, PendingIntent load, String managerPrefix) {
        clearPendingPlay();
        pendingPlaylistId = id;
        pendingIndex = index;
        pendingTitle = title;
        if (managerPrefix != null) {
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    clearPendingPlay();
                    fail(getString(R.string.audio_error_no_playlist));
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingPlay();
            fail(getString(R.string.audio_error_no_playlist));
        }
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        if (loadFailedReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    /**
     * Takes a loaded or expanded playlist: it plays the track a waiting PLAY asked for, or it
     * replaces the matching playlist being played, keeping the current track by its uri.
     */
    private void takeOver(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            String title = pendingTitle;
            int index = pendingIndex;
            clearPendingPlay();
            setPlaylist(loaded);
            if (loaded.size() > 0)
                play(findTrack(index, title));
            return;
        }
        if (playlist == null || playlist == loaded || !playlist.matches(loaded))
            return;
        AudioItem current = getCurrentItem();
        // As the screens merge: the same index while it holds the track, else the track, else its uri.
        int index = current == null ? -1 : AudioItem.isSameItem(loaded.itemAt(playlist.currentIndex()), current)
                ? playlist.currentIndex() : loaded.indexOf(current);
        if (index == -1 && current != null)
            index = loaded.indexOfUri(current.uri);
        if (loaded.isValidIndex(index))
            loaded.setCurrentIndex(index);
        loaded.repeatMode = playlist.repeatMode;
        loaded.shuffleMode = playlist.shuffleMode;
        if (loaded.shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            loaded.shuffle();
        loaded.playbackState = state;
        playlist = loaded;
    }

    /** Loads the track at the index into the player and prepares it; it starts when prepared. */
    private void play(int index) {
        AudioItem item = playlist.itemAt(index);
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        if (autoPlay && item.uri.equals(stoppedUri))
            startPosition = stoppedPosition;
        currentItem = item;
        trackTitle = item.title.length() > 0 ? item.title : item.uri;
        prepared = false;
        player.reset();
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.assetPath(item));
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        player.setDataSource(descriptor);
                    else
                        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    closeQuietly(descriptor);
                }
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            sendNowPlayingText(trackTitle);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_playing, trackTitle));
        }
    }

    /** The player keeps its own copy of the descriptor, so a descriptor that fails to close does not stop the track. */
    private static void closeQuietly(AssetFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException e) {
            // nothing more to release
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (startPosition > 0)
            mediaPlayer.seekTo(startPosition);
        startPosition = 0;
        // A track paused while it was being prepared stays paused.
        if (state == PlaybackState.Preparing)
            resume();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.currentIndex());
        } else {
            stoppedUri = null;
            stopPlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.audio_error_playing, trackTitle) + " (" + what + ", " + extra + ")");
        return true;
    }

    private void resume() {
        if (!prepared) {
            if (state == PlaybackState.Paused)
                setState(PlaybackState.Preparing);
            return;
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    /** Stops playback, remembering where the track was for a resumed play. */
    private void stop() {
        if (state == PlaybackState.Stopped)
            return;
        stoppedUri = currentItem != null ? currentItem.uri : null;
        stoppedPosition = Math.max(getPosition(), 0);
        stopPlayer();
    }

    private void stopPlayer() {
        resetPlayer();
        sendNowPlayingText("");
        stopSelf();
    }

    /** After PREVIOUS or NEXT: an active player plays the new current track, else only the selection moves. */
    private void move(boolean moved) {
        if (!moved)
            return;
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            startPosition = 0;
            play(playlist.currentIndex());
        } else {
            stop();
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
    }

    /** Stops the player and reports the message. */
    private void fail(String message) {
        resetPlayer();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void resetPlayer() {
        prepared = false;
        player.reset();
        setState(PlaybackState.Stopped);
    }

    private void setState(PlaybackState newState) {
        boolean changed = state != newState;
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        if (changed) {
            Intent intent = new Intent(BROADCAST_STATE_CHANGED);
            intent.putExtra(EXTRA_STATE, newState.name());
            intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
            broadcast(intent);
        }
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    /** Sends a local broadcast to the screens. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A playlist other than the one being played stops the track being played. */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && newPlaylist != playlist && !playlist.matches(newPlaylist))
            stop();
        playlist = newPlaylist;
        if (playlist != null)
            playlist.playbackState = state;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaylistMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** True: a stopped track that is played again goes on where it was stopped. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Seeks the prepared track, or sets where the track being prepared starts. */
    public void seekTo(int position) {
        if (!prepared) {
            startPosition = position;
            return;
        }
        player.seekTo(position);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    /** The position in the track in milliseconds, -1 when not known. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when not known. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True when idle: nothing is being played, prepared or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.source.isLiveStream();
    }

    /** The track being played, else the playlist's current track. */
    public AudioItem getCurrentItem() {
        if (hasTrack())
            return currentItem;
        return playlist != null ? playlist.currentItem() : null;
    }

    /** The now-playing text: the track's title while there is a track. */
    public String getTrackTitle() {
        return hasTrack() ? trackTitle : "";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
