package net.mivorio.dev734430.app825240;

/**
 * Keeps the player and item that were current when the fetch was started, so the result is shown
 * for that item.
 */
final class MetadataFetchCallback implements MetadataFetchTask.FileChooserCallback {
    final Audio436109 player;
    final AudioItem item;

    MetadataFetchCallback(Audio436109 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    // Metadata fetch callback
    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the response
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        player.lastBadHtml = html;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        player.showTrackInfo(item, info);
    }
}
