/*
 * Receives a track lookup result and shows it much as ShowTrackInfoRunnable does, filling artist,
 * album and year from the result, calling onTrackInfoReady only after the fields are prepared, and
 * then showing dialog 2.
 */
package net.mivorio.dev734430.app825240;

final class TrackInfoResultListener implements TrackInfoCallback {
    final Audio436109 player;
    final AudioItem item;

    TrackInfoResultListener(Audio436109 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfoResult result) {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.trackInfoTitle = item.title;
        // A null result gives empty strings for artist, album and year; the Shoutcast text is
        // empty in both cases.
        if (result != null) {
            player.trackInfoArtist = result.artist;
            player.trackInfoAlbum = result.album;
            player.trackInfoYear = result.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.prepareTrackInfo();
        player.showingTrackInfo = true;
        player.onTrackInfoReady();
        player.showDialog(2);
    }
}
