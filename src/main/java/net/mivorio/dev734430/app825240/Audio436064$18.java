package net.mivorio.dev734430.app825240;

final class Audio436064$18 implements Runnable {
    final Audio436064 this$0;
    final AudioItem item;

    Audio436064$18(Audio436064 audio436064, AudioItem audioItem) {
        this$0 = audio436064;
        item = audioItem;
    }

    @Override
    public void run() {
        this$0.removeDialog(3);
        this$0.stopBlinking();
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
