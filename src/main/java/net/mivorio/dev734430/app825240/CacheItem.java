package net.mivorio.dev734430.app825240;

/**
 * One entry of the offline cache catalog: whether the track's file is kept offline, the entry's
 * state, the local file path and the playback position to resume from.
 */
public class CacheItem {

    /**
     * NONE: nothing cached or playing. READY: known to the catalog and idle (no file, or a cached
     * file found again). QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR: the download's
     * stages. PLAYING, STREAMING, STOPPED, PAUSED: the player's state for the track.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean keep;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int position;

    /** A new item that is not in any catalog: not kept, NONE, no path. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
