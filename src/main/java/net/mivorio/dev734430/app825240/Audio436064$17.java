package net.mivorio.dev734430.app825240;

final class Audio436064$17 implements TrackInfoCallback {
    final Audio436064 this$0;
    final AudioItem item;

    Audio436064$17(Audio436064 audio436064, AudioItem audioItem) {
        this$0 = audio436064;
        item = audioItem;
    }

    @Override
    public void onResult(TrackInfoResult trackInfoResult) {
        // Dismisses dialog 3 before filling in the track fields and showing dialog 2.
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.removeDialog(3);
        this$0.stopBlinking();
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfoResult != null) {
            this$0.trackInfoArtist = trackInfoResult.artist;
            this$0.trackInfoAlbum = trackInfoResult.album;
            this$0.trackInfoYear = trackInfoResult.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared here, because a track-info result carries no Shoutcast data.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.stopRefreshAnimation();
        this$0.showDialog(2);
    }
}
