/*
 * Shows dialog 2 for one item with only its own title and description, after closing dialog 3 and
 * ending the screen's blinking and refresh animation.
 */
package net.mivorio.dev734430.app825240;

final class Audio436064_OwnTrackInfoRunnable implements Runnable {
    final Audio436064 activity;
    final AudioItem item;

    Audio436064_OwnTrackInfoRunnable(Audio436064 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        // These fields are set blank rather than left as they were, so a previous item's artist,
        // album, year or stream text never shows.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
