package net.mivorio.dev734430.app825240;

/**
 * Keeps the player and item that were current when the fetch was started, so the result is shown
 * for that item.
 */
final class MetadataFetchCallback implements MetadataFetchTask.StationInfoCallback {
    final Audio436109 player;
    final AudioItem item;

    MetadataFetchCallback(Audio436109 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    // Metadata fetch callback
    @Override
    public final void onError(String url, int errorCode) {
        // Only a station with no answer or a bad answer is kept, so that it is not asked again.
        if (errorCode != MetadataFetchTask.ERROR_BAD_ANSWER && errorCode != MetadataFetchTask.ERROR_NO_ANSWER) {
            return;
        }
        player.lastFailedUrl = url;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        player.showTrackInfo(item, info);
    }
}
