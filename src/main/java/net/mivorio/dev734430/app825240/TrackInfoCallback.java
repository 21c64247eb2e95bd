package net.mivorio.dev734430.app825240;

/**
 * Receives a tag lookup's result on the main thread: the tags, or null when the file could not be
 * read.
 */
interface TrackInfoCallback {
    void onResult(TrackInfoResult result);
}
