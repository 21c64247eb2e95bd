package net.mivorio.dev734430.app825240;

/**
 * Marks a component that keeps per-track state for playlists; its listener hears each change of a
 * track's cache state.
 */
public interface PlaylistLoader {

    /** Told the track's URI and its new state whenever a catalog entry changes. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
