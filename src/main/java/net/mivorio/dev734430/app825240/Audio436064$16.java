package net.mivorio.dev734430.app825240;

final class Audio436064$16 implements MetadataFetchTask.FileChooserCallback {
    final Audio436064 this$0;
    final AudioItem item;

    Audio436064$16(Audio436064 audio436064, AudioItem audioItem) {
        this$0 = audio436064;
        item = audioItem;
    }

    @Override
    public void onError(String file, int index) {
        // Keeps the file only for index -3 or -1. Every other index is ignored.
        if (index == -3 || index == -1)
            this$0.lastBadHtml = file;
        return;
    }

    @Override
    public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this$0.showTrackInfo(item, shoutcastInfo);
    }
}
