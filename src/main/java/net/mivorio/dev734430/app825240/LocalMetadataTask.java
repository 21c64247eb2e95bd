package net.mivorio.dev734430.app825240;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads an audio file's tags (title, artist, album, year) through MediaMetadataRetriever, from a
 * path on the device or an http(s) URL. A file that can't be read gives a null result.
 */
class LocalMetadataTask extends TrackInfoTask<String, TrackInfoResult> {
    private final TrackInfoCallback callback;

    LocalMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfoResult lookup(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void deliver(TrackInfoResult result) {
        callback.onResult(result);
    }

    /** The year is the YEAR tag, else the year that the DATE tag (e.g. "20080101T000000") starts with. */
    static TrackInfoResult readTags(MediaMetadataRetriever retriever) {
        TrackInfoResult result = new TrackInfoResult();
        result.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        if (result.year == null && date != null && date.matches("[12]\\d{3}.*")) {
            result.year = date.substring(0, 4);
        }
        return result;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        value = value != null ? value.trim() : null;
        return value == null || value.isEmpty() ? null : value;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
