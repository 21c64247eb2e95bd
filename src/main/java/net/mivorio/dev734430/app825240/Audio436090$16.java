package net.mivorio.dev734430.app825240;

/**
 * Callback for fetching a track's metadata file.
 */
final class Audio436090$16 implements MetadataFetchTask.FileChooserCallback {
    final Audio436090 audio;
    final AudioItem track;

    Audio436090$16(Audio436090 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            // For error codes -3 and -1 the URL is recorded in lastFailedUrl; all other codes are
            // ignored.
            case -3:
            case -1:
                this.audio.lastFailedUrl = url;
                return;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.audio.loadTrackInfoInBackground(track, shoutcastInfo);
    }
}
