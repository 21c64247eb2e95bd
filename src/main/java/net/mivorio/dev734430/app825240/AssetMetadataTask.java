package net.mivorio.dev734430.app825240;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file that ships in the app's assets through MediaMetadataRetriever,
 * from its opened AssetFileDescriptor, which it closes. An asset that can't be read gives a null
 * result.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfoResult> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfoResult lookup(AssetFileDescriptor asset) {
        if (asset == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return LocalMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            LocalMetadataTask.release(retriever);
            try {
                asset.close();
            } catch (IOException | RuntimeException e) {
                // closing can't take back what was read
            }
        }
    }

    @Override
    protected void deliver(TrackInfoResult result) {
        callback.onResult(result);
    }
}
