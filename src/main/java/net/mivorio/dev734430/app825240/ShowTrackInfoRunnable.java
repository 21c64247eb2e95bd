/*
 * Shows track details built only from the item itself. When run, it removes dialog 3, resets the
 * player's track fields, sets title and description from the item, blanks artist, album, year and
 * Shoutcast text, prepares them, and shows dialog 2.
 */
package net.mivorio.dev734430.app825240;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio436109 player;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio436109 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.onTrackInfoReady();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.prepareTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
