/*
 * Turns a Playlist into RecyclerView rows and keeps them in step with the cache service. Attaching
 * binds AudioCacheService and registers a local broadcast receiver, and the service connection and
 * every status broadcast call notifyDataSetChanged, so onBindViewHolder re-reads each row's cache
 * entry. Rows read the playlist's current index and playbackState; the adapter never changes them,
 * so the caller updates them and then calls setPlaylist or a notify method. Each context menu item
 * carries the row position as its item id and the action as its group id, so a screen's handler
 * can recover both from the chosen item.
 */
package net.mivorio.dev734430.app825240;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows: title, description, the playback state on the current track
 * and the track's cache state. A tap reports the row to the {@link ItemClickListener}; a long
 * press builds the row's context menu through the {@link TrackMenuListener} and adds the cache
 * actions (groups 11 to 19) that fit the track and its cache entry. While attached to its list it
 * is bound to {@link AudioCacheService}, whose status changes refresh the rows.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int layoutRes;
    private Playlist playlist;
    private AudioCacheService cacheService;
    /** False for a screen that does not handle the cache actions. */
    boolean offersCacheActions = true;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be a ServiceBinder whose service reference points at the
            // cache service; the refresh replaces the empty entries that rows showed before
            // binding.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Rows keep their last drawn cache states until the next refresh, and from then on get
            // empty entries.
            cacheService = null;
        }
    };

    private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are not read, so any status change redraws every row, not only
            // the changed track.
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int layoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // BIND_AUTO_CREATE creates the service if it is not running; each attach binds once, so it
        // must be matched by one detach.
        context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The action and the DEFAULT category must both match the cache service's broadcast, or
        // the receiver never fires.
        IntentFilter filter = new IntentFilter("net.mivorio.dev734430.app825240.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheStatusReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheStatusReceiver);
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // detaching relies on an earlier attach.
        context.unbindService(cacheConnection);
        // Cleared so that cacheEntry falls back to empty entries instead of calling an unbound
        // service.
        cacheService = null;
    }

    /** The track's cache entry, or an empty one while the cache service is not bound. */
    private CacheItem cacheEntry(AudioItem item) {
        // A null item also gets the empty entry, so callers never need to check the entry for
        // null.
        return cacheService != null && item != null ? cacheService.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Adds the cache and playback actions that fit the row's track and its cache entry; a download
     * is offered only while the cache can store files.
     */
    private void addCacheActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        CacheItem entry = cacheEntry(item);
        boolean current = playlist.isCurrent(position);
        // Only the current row uses the playlist's state; every other row counts as Stopped and is
        // offered only Play, plus Reset when its entry has a saved position.
        AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (item.isCacheable()) {
            // A queued or downloading track is offered only Cancel; a kept track is offered no
            // download at all.
            if (entry.state == CacheItem.CacheState.QUEUED || entry.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!entry.keep && CachePolicy.isStorageAvailable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Worked cases for the current row: Paused gives Resume, Stop and Reset; Playing gives
        // Pause, Stop and Reset; Preparing is neither, so it gives Play and Reset.
        if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (state != AudioService.PlaybackState.Playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // && binds tighter than ||, so Reset appears when a saved position exists or when the
        // current track is not stopped.
        if (entry.position > 0 || current && state != AudioService.PlaybackState.Stopped) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (entry.keep) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        holder.description.setVisibility(item != null && item.description != null && !item.description.isEmpty() ? View.VISIBLE : View.GONE);
        // Non-current rows get null here, so their state icon is cleared.
        AudioService.PlaybackState state = playlist.isCurrent(position) ? playlist.playbackState : null;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
        } else {
            holder.state.setImageDrawable(null);
        }
        holder.itemView.setSelected(playlist.isCurrent(position));
        CacheItem entry = cacheEntry(item);
        // keep outranks state, so a kept entry shows DOWNLOADED whatever its state; NONE shows
        // blank and any other state shows its enum name.
        holder.cacheState.setText(entry.keep ? CacheItem.CacheState.DOWNLOADED.name() : entry.state == CacheItem.CacheState.NONE ? "" : entry.state.name());
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;
        final TextView description;
        final TextView cacheState;

        RowHolder(View view) {
            super(view);
            state = view.findViewById(R.id.row_state);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            cacheState = view.findViewById(R.id.row_cache_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns -1 (NO_POSITION) while the row is being removed or
            // rebound, and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen's own items are added first, so the cache actions come after them in the
            // menu.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            if (offersCacheActions)
                addCacheActions(menu, getAdapterPosition());
        }
    }
}
