package net.mivorio.dev734430.app825240;

/**
 * A user of the cache service's binding; a screen drops its client when the binding ends.
 */
public interface CacheClient {
}
